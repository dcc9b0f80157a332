/*
 * Runs the update check as an hourly, persisted JobScheduler job that needs a network. onStartJob
 * starts a worker thread per run and posts its result back to the main thread, where a newer
 * update leads to a notification and the job is finished. The active field, touched only on the
 * main thread, ties a result to its run: stopping clears it, so a late result is dropped without a
 * second jobFinished.
 */
package cn.lornefen.home;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class UpdateJobService extends JobService {
    private static final int JOB_ID = 1002;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Check active;

    public static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A job that is already pending is kept as it is instead of being rescheduled.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return true;
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJobService.class))
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Check check = new Check();
        active = check;
        check.worker = new Thread(() -> {
            UpdateInfo result = null;
            try {
                result = check.client.fetchUpdate();
            } catch (IOException | JSONException | IllegalArgumentException ignored) {
                // Background checks stay quiet; a later check will retry.
            }
            UpdateInfo update = result;
            main.post(() -> {
                if (active != check) {
                    return;
                }
                active = null;
                if (update != null && update.isNewerThan(UpdateClient.installedVersionCode(this))) {
                    UpdateNotifier.notifyIfNew(this, update);
                }
                jobFinished(parameters, false);
            });
        }, "app-update-check");
        check.worker.start();
        // Returning true tells the scheduler the work goes on after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopActive();
        // true asks the scheduler to reschedule the stopped run.
        return true;
    }

    @Override
    public void onDestroy() {
        stopActive();
        super.onDestroy();
    }

    private void stopActive() {
        Check check = active;
        if (check == null) {
            return;
        }
        active = null;
        check.worker.interrupt();
        // The interrupt and the cancel both end the worker's fetch; cancel runs on its own thread
        // so this caller never waits on the disconnect.
        new Thread(check.client::cancel, "app-update-cancel").start();
    }

    private static final class Check {
        final UpdateClient client = new UpdateClient();
        Thread worker;
    }
}
