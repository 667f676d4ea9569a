/*
 * Gives each IntentService subclass a reply() that broadcasts locally to an action built from its
 * name plus the reply name. For example, FileDownloader's DOWNLOADED reply goes to
 * "net.mivorio.dev601399.app719807.FileDownloader.broadcast.DOWNLOADED".
 */
package net.mivorio.dev601399.app719807;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService that answers its requests on LocalBroadcastManager with the action
 * "net.mivorio.dev601399.app719807.NAME.broadcast.REPLY", NAME being the service's name, and the
 * request's extras carried back; the service's receivers listen for these.
 */
public abstract class ReplyingIntentService extends IntentService {
    private final String broadcast;

    protected ReplyingIntentService(String name) {
        super(name);
        broadcast = "net.mivorio.dev601399.app719807." + name + ".broadcast.";
    }

    protected void reply(String name, Intent request) {
        // With CATEGORY_DEFAULT on the intent, only filters that also list that category match.
        Intent intent = new Intent(broadcast + name).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
