/*
 * Builder for a feedback e-mail. Chained setters fill in app and device details, each of which
 * starts as an empty string. create assembles the body and opens a chooser of apps for the mail.
 * The body starts with two blank lines for the user's text, followed by the separator and the
 * details, one per line.
 */
package de.pelsavia.framework.module.settings.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.pelsavia.webapp.mdv.aaz.R;

/**
 * Feedback-Mail an die Redaktion: Platz für den Text des Nutzers, darunter die Angaben zu App und
 * Gerät. Öffnet die Auswahl der Mail-Apps.
 */
public class MailFeedback {

    private String build = "";
    private String model = "";
    private String os = "";
    private String separator = "";
    private String info = "";
    private String versionCode = "";
    private String registrationId = "";
    private String emailAddress = "";

    public MailFeedback setBuild(String build) {
        this.build = build;
        return this;
    }

    public MailFeedback setModel(String model) {
        this.model = model;
        return this;
    }

    public MailFeedback setOs(String os) {
        this.os = os;
        return this;
    }

    public MailFeedback setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public MailFeedback setInfo(String info) {
        this.info = info;
        return this;
    }

    public MailFeedback setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public MailFeedback setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        return this;
    }

    public MailFeedback setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    public void create(Context context) {
        // The lines come in this order: separator, info, build, version code, model, OS,
        // registration id. A setter given null would print "null" here through string
        // concatenation.
        String body = "\n\n" + separator + "\n" + info + "\n" + build + "\n" + versionCode + "\n" + model + "\n" + os
                + "\n" + registrationId + "\n";
        // SENDTO with a mailto: URI narrows the handlers to mail apps. The address is URI-encoded
        // in the link and also passed as EXTRA_EMAIL. An empty address gives a bare mailto: with
        // no recipient.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(emailAddress)))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress})
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_common_things_feedback_email_subject))
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(mail, context.getString(R.string.settings_common_things_feedback_title));
        // Starting an activity from a context that is not an Activity needs NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
