package com.elveren.alert;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import unnamed.AppHelper;

/**
 * Periodic backup that restarts the keep-alive service if the process and its alarm chain were
 * killed. The job is persisted, so it survives a reboot.
 */
public final class KeepAliveJobScheduler extends JobService {
    private static final int JOB_ID = 2002;
    /**
     * 15 * 60 * 1000 = 900000 ms, the shortest period JobScheduler accepts for a periodic job.
     */
    private static final long MINIMUM_PERIODIC_INTERVAL_MS = 15 * 60 * 1000L;

    public static void scheduleJob(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return;
            // Returns early when the job is already pending, since scheduling the same id again
            // replaces the job and restarts its period.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) return;
            }
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveJobScheduler.class))
                    .setPeriodic(MINIMUM_PERIODIC_INTERVAL_MS)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .build();
            // schedule() returns RESULT_FAILURE (0) when the job is rejected.
            if (scheduler.schedule(job) <= 0) {
                Log.w("ElverenKeepAlive", "cannot schedule keep-alive job");
            }
        } catch (Throwable t) {
            Log.w("ElverenKeepAlive", "cannot schedule keep-alive job", t);
        }
    }

    public static void cancelJob(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler != null) scheduler.cancel(JOB_ID);
        } catch (Throwable t) {
            Log.w("ElverenKeepAlive", "cannot cancel keep-alive job", t);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("ElverenKeepAlive", "keep-alive job fired; restarting foreground service");
        try {
            SharedPreferences preferences = getSharedPreferences("elveren_preferences", MODE_PRIVATE);
            // With keep-alive turned off, the job removes itself on its next run.
            if (preferences.getBoolean("keep_alive", true)) {
                AppHelper.startKeepAlive(this);
            } else {
                cancelJob(this);
            }
        } catch (Throwable t) {
            Log.w("ElverenKeepAlive", "keep-alive job cannot restart service", t);
        }
        // The work runs synchronously, so the job is reported finished at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks to be rescheduled if the system stops the job early.
        return true;
    }
}
