package valronix.ojekargo;

/**
 * Melacak lokasi driver selama argo berjalan,
 * berhenti sendiri saat request tidak lagi berstatus "started".
 * Uses PickupProgressTracker's tracking; only the status it follows and the notification text
 * differ.
 */
public class ArgoTrackerService extends PickupProgressTracker {

    @Override
    protected String getActiveStatus() {
        // Must equal the status ArgoOndemandActivity writes, or the tracker treats the trip as
        // ended.
        return "started";
    }

    @Override
    protected String getNotificationText() {
        return "Argo sedang berjalan";
    }
}
