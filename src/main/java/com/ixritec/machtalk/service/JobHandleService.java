/*
 * Restarts CloudService through the system JobScheduler on API 21 and above. Each start command
 * schedules a persisted periodic job that needs any network; when the job runs, onStartJob
 * searches the running-services list for CloudService and, if it is absent, starts it, using
 * startForegroundService on Android O and later.
 */
package com.ixritec.machtalk.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixritec.machtalk.util.Logger;

import java.util.List;

@TargetApi(value = 21)
public class JobHandleService extends JobService {
    /**
     * A fixed id means each scheduleJob call replaces the job scheduled before rather than adding
     * another.
     */
    private int jobId = 8; //The application-provided id
    private static final String logTag = "JobHandleService";

    @Override
    public boolean onStartJob(JobParameters params) {
        if (!isServiceRunning("com.ixritec.machtalk.service.CloudService")) {
            Logger.info(logTag, "JobHandle restart app Service");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(JobHandleService.this, CloudService.class));
            }
            else {
                startService(new Intent(JobHandleService.this, CloudService.class));
            }

        }
        // Returning false marks the job as finished, since the work above is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job when it is stopped before
        // finishing.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleJob(buildJobInfo());
        return super.onStartCommand(intent, flags, startId);
    }

    private void scheduleJob(JobInfo t) {
        Logger.info(logTag, "JobHandle Service start");
        JobScheduler tm =
                (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        tm.schedule(t);
    }

    private JobInfo buildJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(this, JobHandleService.class));
        builder.setPersisted(true);
        // The period is in milliseconds; the system raises periods below its minimum, 15 minutes
        // from API 24 on, so the job runs far less often than every 100 ms.
        builder.setPeriodic(100);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    private boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 128 services; from API 26 on this list only covers the caller's own
        // services.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(128);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // The loop keeps scanning after a match, and the result is true if any entry has
            // exactly this class name.
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }
}
