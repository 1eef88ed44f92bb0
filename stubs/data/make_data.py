#!/usr/bin/env python3
"""Writes the sample data folder of the backend stand-in (stubs/data): the JSON replies, the week
schedule zip, playlist covers and the generated audio (one .m3u8 plus .ts chunks per track).

Run from anywhere: python3 stubs/data/make_data.py
The announce (ad) schedule is one day's plan ("time" in seconds of the day); the stand-in repeats it for
the days a request asks for. Output is deterministic. init.json is not touched.
"""
import hashlib
import json
import math
import os
import shutil
import struct
import sys
import zipfile
import zlib

DATA = os.path.dirname(os.path.abspath(__file__))

TS_PACKET = 188
PACKETS_PER_CHUNK = 16          # 3008 bytes a chunk
QUALITIES = [(4, "128n"), (2, "128")]   # (ContentQualityEnum id, mapped value) as init.json names them

# id, name, shuffle, [(track id, title, artist, tone Hz, chunks, seconds a chunk)]
PLAYLISTS = [
    ("11", "Morning Acoustic", 0, [
        ("1101", "Morning One", "Stand-in Trio", 220, 3, 4),
        ("1102", "Morning Two", "Stand-in Trio", 247, 3, 4),
        ("1103", "Morning Three", "Stand-in Trio", 262, 3, 4),
    ]),
    ("12", "Evening Lounge", 1, [
        ("1201", "Evening One", "Stand-in Quartet", 294, 3, 4),
        ("1202", "Evening Two", "Stand-in Quartet", 330, 3, 4),
        ("1203", "Evening Three", "Stand-in Quartet", 349, 3, 4),
    ]),
]
ADS = [
    ("9001", "Ad: daily offer", "Stand-in Shop", 880, 2, 3),
    ("9002", "Ad: closing soon", "Stand-in Shop", 988, 2, 3),
]


def dumps(obj, indent=""):
    """JSON with every object or array that fits in 110 characters on one line."""
    flat = json.dumps(obj, ensure_ascii=False)
    if len(indent) + len(flat) <= 110 or not isinstance(obj, (dict, list)) or not obj:
        return flat
    inner = indent + "  "
    if isinstance(obj, dict):
        parts = ['%s%s: %s' % (inner, json.dumps(k), dumps(v, inner)) for k, v in obj.items()]
        return "{\n" + ",\n".join(parts) + "\n" + indent + "}"
    return "[\n" + ",\n".join(inner + dumps(v, inner) for v in obj) + "\n" + indent + "]"


def write_json(rel, obj):
    path = os.path.join(DATA, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(dumps(obj) + "\n")


def write_bytes(rel, data):
    path = os.path.join(DATA, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def ts_chunk(tone, index, seconds):
    """MPEG-TS shaped bytes (sync byte 0x47 every 188 bytes) carrying an 8-bit sine: not decodable
    audio, only distinct, deterministic content for the md5 check."""
    out = bytearray()
    sample = index * PACKETS_PER_CHUNK * (TS_PACKET - 4)
    for p in range(PACKETS_PER_CHUNK):
        out += bytes([0x47, 0x41 if p == 0 else 0x01, 0x00, 0x10 | (p & 0x0F)])
        for _ in range(TS_PACKET - 4):
            out.append(int(128 + 100 * math.sin(2 * math.pi * tone * sample / 8000.0)) & 0xFF)
            sample += 1
    return bytes(out)


def make_track(track_id, tone, chunks, seconds):
    """Writes files/tracks/ID/ID.m3u8 and its chunks (each named by its md5); returns (m3u8 url, total size, m3u8 md5)."""
    folder = os.path.join(DATA, "files", "tracks", track_id)
    shutil.rmtree(folder, ignore_errors=True)
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % seconds, "#EXT-X-MEDIA-SEQUENCE:0"]
    total = 0
    for i in range(chunks):
        data = ts_chunk(tone, i, seconds)
        md5 = hashlib.md5(data).hexdigest()
        write_bytes("files/tracks/%s/%s.ts" % (track_id, md5), data)
        total += len(data)
        lines.append("#EXTINF:%.3f," % seconds)
        lines.append("/files/tracks/%s/%s.ts" % (track_id, md5))
    lines.append("#EXT-X-ENDLIST")
    m3u8 = ("\n".join(lines) + "\n").encode("ascii")
    write_bytes("files/tracks/%s/%s.m3u8" % (track_id, track_id), m3u8)
    return "/files/tracks/%s/%s.m3u8" % (track_id, track_id), total + len(m3u8), hashlib.md5(m3u8).hexdigest()


def audio_json(track):
    track_id, title, artist, tone, chunks, seconds = track
    url, size, md5 = make_track(track_id, tone, chunks, seconds)
    return {
        "id": track_id,
        "name": title,
        "artist": artist,
        "duration": chunks * seconds,
        "content_type": "audio",
        "files": [{"quality": q, "mapped_value": mv, "url": url, "size": size, "md5": md5} for q, mv in QUALITIES],
    }


def png(r, g, b, size=16):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + bytes([r, g, b]) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def ok(**fields):
    reply = {"success": 1, "errcode": "", "errmess": ""}
    reply.update(fields)
    return reply


def main():

    for name in ("playlist_info", "audio_info", "file_link_info"):
        shutil.rmtree(os.path.join(DATA, name), ignore_errors=True)

    # playlists with their audios (the m3u8/ts files are written on the way)
    playlists = []
    audios = {}
    colours = {"11": (200, 160, 60), "12": (60, 80, 160)}
    for pid, name, shuffle, tracks in PLAYLISTS:
        items = [audio_json(t) for t in tracks]
        for a in items:
            audios[a["id"]] = a
        write_bytes("files/covers/%s.png" % pid, png(*colours[pid]))
        playlists.append({
            "id": pid,
            "name": name,
            "duration": sum(a["duration"] for a in items),
            "count_content": len(items),
            "shuffle": shuffle,
            "cover": {"files": {"src": "/files/covers/%s.png" % pid}},
            "cover_extension": "png",
            "list_content": items,
        })
    ad_audios = [audio_json(t) for t in ADS]
    for a in ad_audios:
        audios[a["id"]] = a

    # week: day "0".."6", hourly blocks alternating between the two playlists
    week = {}
    view = {}
    for d in range(7):
        blocks = []
        for h in range(24):
            pid = PLAYLISTS[(h + d) % 2][0]
            blocks.append({"range": "%d;%d" % (h * 3600, (h + 1) * 3600), "shuffle": 1 if pid == "12" else 0, "id": [int(pid)]})
        week[str(d)] = blocks
        view[str(d)] = {"ranges": [b["range"] for b in blocks]}

    # the week schedule command: its zip (first entry = UpdateScheduleCommandResponse JSON)
    schedule_reply = ok(data={
        "schedule": week,
        "playlists": playlists,
        "schedule_type": "main",
        "schedule_service": {"date_start": "", "date_end": ""},
    })
    zip_path = os.path.join(DATA, "files", "schedule", "week.zip")
    os.makedirs(os.path.dirname(zip_path), exist_ok=True)
    with zipfile.ZipFile(zip_path, "w", zipfile.ZIP_DEFLATED) as z:
        info = zipfile.ZipInfo("schedule.json", date_time=(2026, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        z.writestr(info, json.dumps(schedule_reply, ensure_ascii=False))
    write_json("last_schedule/main.json", ok(data={"item": {
        "id": 1001, "action": "update_audio_schedule", "status": 0,
        "values": {"uri": "/files/schedule/week.zip"},
        "start_time_epoch": 0, "end_time_epoch": 0}}))

    # schedule editor
    write_json("get_schedule.json", ok(data={"item": {"json_schedule": week, "json_settings": {"view_settings": view}}}))
    short = [{k: p[k] for k in ("id", "name", "duration", "count_content", "cover", "cover_extension")} for p in playlists]
    write_json("get_schedule_playlists.json", ok(data={"list": short}))
    write_json("change_schedule.json", ok())
    write_json("publish_schedule.json", ok())

    # profile and settings
    write_json("player_info.json", ok(data={"item": {
        "filial": {"id": 42, "name": "Stand-in Cafe", "address": "1 Test Street"},
        "client": {"name": "Stand-in Client"},
        "services": {"video": 0, "audio_order": 1, "announce": 1, "audio_playlists": 1},
        "service_settings": {"audio_order": 1, "announce": 1, "audio_playlists": 1},
        "contacts": {"support": {"emails": ["support@example.com"], "phones": [{"number": "+1 000 000", "desc": "stand-in"}]}},
    }}))
    write_json("settings_list.json", ok(data={"item": {
        "active": [{"NAME": "can_outdated_content_break", "VALUE": "0"},
                   {"NAME": "external_secret_key", "VALUE": "stand-in-secret-0042"}],
        "deleted": []}}))
    write_json("settings_clean.json", ok())

    # playlists for the user's playlist screens
    for p in playlists:
        write_json("playlist_info/%s.json" % p["id"], ok(data={"item": p}))
    write_json("all_playlist.json", ok(data={"list": [{
        "id": p["id"], "name": p["name"], "music_base_id": "", "type": "",
        "duration": p["duration"], "duration_audios": p["duration"],
        "count_audios": p["count_content"], "count_content": p["count_content"],
        "cover": p["cover"], "cover_extension": p["cover_extension"]} for p in playlists]}))
    write_json("service_playlist_list.json", ok(data={"list": []}))
    write_json("service_playlist_count.json", ok(data={"item": {"current_total_playlists": 0, "total_max_playlists": 5}}))

    # tracks
    for a in audios.values():
        write_json("audio_info/%s.json" % a["id"], ok(data={"item": a}))
        f = a["files"][0]
        write_json("file_link_info/%s.json" % a["id"], ok(item={
            "item_id": a["id"], "name": a["name"], "size": f["size"], "link": f["url"], "extension": "m3u8"}))
    ad_ids = set(t[0] for t in ADS)
    write_json("audio_search.json", ok(data={"list": [a for a in audios.values() if a["id"] not in ad_ids]}))

    # the announce (ad) schedule: the two ads alternate at hh:10 and hh:40 of the day
    rows = []
    for n, minute in enumerate(range(10, 24 * 60, 30)):
        ad = ad_audios[n % 2]
        rows.append({
            "id": str(5000 + n), "contentId": ad["id"], "audioId": ad["id"], "contentType": "audio",
            "name": ad["name"], "isSilence": False, "notPlayingInSilence": False,
            "playType": "end_track" if n % 2 == 0 else "break", "time": minute * 60})
    write_json("announce_schedule.json", ok(data={"list": rows, "contents": ad_audios}))


if __name__ == "__main__":
    main()
