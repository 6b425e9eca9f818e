/*
 * Runs the delayed submit of queued forms as a persisted job that needs only some network
 * connection. scheduleJob registers the job under one fixed id. onStartJob stores the running job
 * in static fields and starts DelayedSubmitReceiver.submit, and returns true so the job stays open
 * until finished is called. onStopJob sets shouldStop and asks for a reschedule while work is
 * still pending. finishOrCancel either ends the running job without rescheduling or cancels the
 * scheduled one.
 */
package com.fenmemex.mobilecore.offline;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class OfflineJobService extends JobService {

    /**
     * Because the id is fixed, scheduling again replaces the earlier pending job instead of adding
     * a second one.
     */
    private static final int JOB_ID = 68;

    private static OfflineJobService currentJob;
    private static JobParameters currentParams;
    public static boolean shouldStop;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        currentJob = this;
        currentParams = jobParameters;
        shouldStop = false;
        DelayedSubmitReceiver.submit(this);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        shouldStop = true;
        return DelayedSubmitReceiver.isPending();
    }

    static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, OfflineJobService.class);
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, serviceName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build();
        scheduler.schedule(jobInfo);
    }

    static void finishOrCancel(Context context) {
        if (currentJob != null) {
            finished(false);
        } else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(JOB_ID);
        }
    }

    /**
     * Clearing the static fields makes later calls no-ops, so jobFinished is reported once per
     * run.
     */
    public static void finished(boolean reschedule) {
        if (currentJob != null) {
            currentJob.jobFinished(currentParams, reschedule);
            currentJob = null;
            currentParams = null;
        }
    }
}
