/*
 * Handles push data messages typed home_widget and passes every other message to the push plugin's
 * MessagingService. A home_widget cheer event stores the cheer, stamped with the time it arrived,
 * and refreshes all widgets; other home_widget events are consumed without effect.
 */
package ir.briroto.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Handles home-widget data messages; all other messages go to the push plugin. */
public class HomeWidgetMessaging extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (!"home_widget".equals(data.get("type"))) {
            super.onMessageReceived(remoteMessage);
            return;
        }
        if ("cheer".equals(data.get("event"))) cheer(data);
    }

    private void cheer(Map<String, String> data) {
        String kind = data.get("cheer");
        if (kind == null || kind.isEmpty()) return;
        // The sender's at value serves only as a duplicate tag; when it is absent, addCheer
        // compares arrival times instead.
        String sent = data.get("at") == null ? "" : data.get("at");
        HomeWidgetLive.addCheer(this, kind,
                data.get("label") == null ? "" : data.get("label"),
                data.get("from") == null ? "" : data.get("from"),
                System.currentTimeMillis(), sent);
        PomodoroWidget.updateAll(this);
    }

}
