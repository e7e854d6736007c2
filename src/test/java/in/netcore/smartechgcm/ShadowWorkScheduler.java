package in.netcore.smartechgcm;

import android.app.JobSchedulerImpl;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The OS's part for JobIntentService: Robolectric's JobScheduler drops the work items, so this keeps
 * each one's intent until runQueuedWork hands them to Registration in order, on a work thread as
 * Android does.
 */
@Implements(value = JobSchedulerImpl.class, isInAndroidSdk = false)
public class ShadowWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final List<Intent> queued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        queued.add(work.getIntent());
        return super.enqueue(job, work);
    }

    public static void runQueuedWork() {
        Registration registration = Robolectric.setupService(Registration.class);
        Thread worker = new Thread(() -> {
            while (!queued.isEmpty()) {
                registration.onHandleWork(queued.remove(0));
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
