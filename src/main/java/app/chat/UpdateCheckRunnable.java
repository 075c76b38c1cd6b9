/*
 * Runs on the main thread with the integrity result from InstallRunnable mode 2, reaching
 * MainActivity through owner.target, which must be a ViewRefreshRunnable.
 */
package app.chat;

import com.xianji.qimen.MainActivity;

/** Shows the tamper screen on a failed check, otherwise schedules the next check. */
public final class UpdateCheckRunnable implements Runnable {
    public final InstallRunnable owner;
    public final boolean success;

    public UpdateCheckRunnable(InstallRunnable owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }
    @Override
    public final void run() {
        if (!success) {
            MainActivity activity = ((ViewRefreshRunnable) owner.target).activity;
            activity.showTamperScreen();
        } else {
            MainActivity activity = ((ViewRefreshRunnable) owner.target).activity;
            // The next check is posted 5000 ms later only when licenseCheckTask is set; if it is
            // null, nothing is scheduled.
            if (activity.licenseCheckTask != null) {
                activity.mainHandler.postDelayed(activity.licenseCheckTask, 5000);
            }
        }
    }
}
