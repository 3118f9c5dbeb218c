package com.talsaren.news;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

/** The system's part, which Robolectric leaves out: runs the jobs that the app left pending in JobScheduler. */
final class Device {
    private Device() {
    }

    static void runPendingJobs(Context context) throws InterruptedException {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            final ServiceController<UrgentJobService> controller = Robolectric.buildService(UrgentJobService.class).create();
            final ShadowJobService shadow = Shadow.extract(controller.get());
            final JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null);
            if (controller.get().onStartJob(params)) {
                for (int i = 0; i < 600 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
            }
            controller.destroy();
            // A one-off job is done once it has run; a periodic one stays for its next period.
            if (!job.isPeriodic()) scheduler.cancel(job.getId());
        }
    }
}
