/*
 * Builds an ideal play queue for the IIdealQueueMaker interface. It picks a schedule director,
 * fetches the Qh database reader and hands both to a new IdealQueueMaker along with the caller's
 * time window and limits.
 */
package com.fm.lib.core;

import com.fm.core.IdealQueueTrack;
import com.fm.core.interfaces.IIdealQueueMaker;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.Calendar;
import java.util.List;

public class IIdealQueueMakerImpl
        implements IIdealQueueMaker {

    public List<IdealQueueTrack> makeQueue(IAppLogger appLogger, boolean useMainSchedule, IRuntimeCache runtimeCache, Calendar startTime, int durationSec, int trackLimit) throws Throwable{

        // A new IdealQueueMaker is made for each call, so no queue-building state carries over
        // between requests.
        IdealQueueMaker queueMaker = new IdealQueueMaker();

        BaseMainBackScheduleDirector activeStcDirector = null;
        // When useMainSchedule is true the main director is used, otherwise the back director.
        // Both come from the AllSchedulesUpdaterTask singleton.
        if(useMainSchedule){
            activeStcDirector = AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector();
        }else{
            activeStcDirector = AllSchedulesUpdaterTask.getInstance().getBackScheduleDirector();
        }

        IDbApiReadQh dbApiQh = QhModuleInitializer.getInstance().getiDbApiRead();

        List<IdealQueueTrack> result = queueMaker.makeQueue(appLogger, activeStcDirector, dbApiQh, runtimeCache, startTime, durationSec, trackLimit );
        return result;
    }
}
