/*
 * Adapter that returns the QueuesContainerBackVideo used for the background video player.
 */
package com.fm.lib.core.interfaces;

import com.fm.lib.core.QueuesContainerBackVideo;

public interface IQueuesContainerBackVideoQh {

    QueuesContainerBackVideo getQueuesContainerBackVideo();
}
