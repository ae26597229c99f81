/*
 * Sorts a URI by scheme into a numeric link type and then acts on it. Jump, popup, media, internal
 * and trigger links become events posted on the default EventBus, while mail, youtube, phone and
 * sms links start an external activity. handleUri calls getLinkType and switches on the result,
 * returning false for types that have no branch so the caller can deal with them.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkRouter {

    // link types: 1 jump, 2 popup, 3 media, 4 internal, 5 mail, 6 http, 7 https,
    // 8 trigger, 9 youtube, 10 phone call, 11 sms, 12 share, 0 unknown
    public static int getLinkType(Uri uri) {
        String scheme = uri.getScheme();

        // The leading-slash test runs before any scheme test, so a bare path such as /page/3
        // counts as a jump. A null scheme matches none of the named schemes and ends at 0.
        if ("jump".equalsIgnoreCase(scheme) || uri.toString().startsWith("/")) {
            return 1;
        }

        if ("popup".equalsIgnoreCase(scheme)) {
            return 2;
        }

        if ("media".equalsIgnoreCase(scheme)) {
            return 3;
        }

        if ("internal".equalsIgnoreCase(scheme)) {
            return 4;
        }

        if ("mailto".equalsIgnoreCase(scheme)) {
            return 5;
        }

        if ("http".equalsIgnoreCase(scheme)) {
            return 6;
        }

        if ("https".equalsIgnoreCase(scheme)) {
            return 7;
        }

        if ("trigger".equalsIgnoreCase(scheme)) {
            return 8;
        }

        if ("youtube".equalsIgnoreCase(scheme)) {
            return 9;
        }

        if ("tel".equalsIgnoreCase(scheme)) {
            return 10;
        }

        if ("sms".equalsIgnoreCase(scheme)) {
            return 11;
        }

        if ("share".equalsIgnoreCase(scheme)) {
            return 12;
        }

        return 0;
    }

    public static boolean handleUri(Uri uri, Context context) {
        int type = getLinkType(uri);
        boolean handled = true;
        switch (type) {
            case 1: // jump
                // remove everything up to and including the first "/"
                String newPath = uri.toString();
                if (uri.getScheme() != null) {
                    newPath = uri.toString().substring(newPath.indexOf("/")+1, newPath.length());
                }
                JumpEvent jumpEvent = new JumpEvent();
                jumpEvent.mPath = newPath;

                EventBus.getDefault().post(jumpEvent);
                break;

            case 2: // popup
                String[] parts = uri.getSchemeSpecificPart().substring(2).split("/");
                PopupEvent popupEvent = new PopupEvent();
                popupEvent.mPopup = parts[0];
                if ((parts.length > 1) && (parts[1] != null)) {
                    popupEvent.mAction = parts[1];
                }

                EventBus.getDefault().post(popupEvent);
                break;

            case 3: // media
                // Parsed the same way as popups: the first segment is the media id and an optional
                // second one is the action.
                String[] m_parts = uri.getSchemeSpecificPart().substring(2).split("/");
                MediaEvent event = new MediaEvent();
                event.mMediaId = m_parts[0];
                if ((m_parts.length > 1) && (m_parts[1] != null)) {
                    event.mAction = m_parts[1];
                }

                EventBus.getDefault().post(event);
                break;

            case 4: // internal
                InternalLinkEvent internalLinkEvent = new InternalLinkEvent();
                internalLinkEvent.mDestination = uri.getSchemeSpecificPart().substring(2);

                EventBus.getDefault().post(internalLinkEvent);
                break;

            case 5: // mail
                // rewrite "mailto://" to "mailto:" before starting the mail app
                Uri fixedUri = uri;
                if (uri.getSchemeSpecificPart().startsWith("//")) {
                    String s = uri.getScheme()
                            + ":" + uri.toString().substring("mailto://".length());
                    fixedUri = Uri.parse(s);
                }
                Intent sendmailIntent = new Intent(Intent.ACTION_SENDTO);
                sendmailIntent.setData(fixedUri);
                Intent mailer = Intent.createChooser(sendmailIntent, "Send mail...");
                // The new-task flag is added to each external intent because the given context may
                // not be an activity, and starting an activity from a non-activity context
                // requires that flag.
                mailer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mailer);
                break;

            case 8: // trigger
                TriggerEvent triggerEvent = new TriggerEvent();
                triggerEvent.mTriggerId =  uri.getSchemeSpecificPart().substring(2);
                EventBus.getDefault().post(triggerEvent);
                break;

            case 9: // youtube
                // Everything after the youtube: prefix is parsed as its own URI and opened with a
                // view intent.
                Intent youTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString().substring("youtube:".length())));
                youTubeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(youTubeIntent);
                break;

            case 10: // phone call
                Intent phoneCallIntent = new Intent(Intent.ACTION_VIEW, uri);
                phoneCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(phoneCallIntent);
                break;

            case 11: // sms
                Intent smsIntnet = new Intent(Intent.ACTION_SENDTO, uri);
                smsIntnet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // get preset sms body
                String query = uri.getQuery();
                // The body= search runs only when the URI carries a query; a query of body=hi puts
                // hi into the sms_body extra.
                if (query != null) {
                    Pattern p = Pattern.compile("body=(.+)(?:&|$)");
                    Matcher m = p.matcher(query);
                    if (m.find()) {
                        smsIntnet.putExtra("sms_body", m.group(1));
                    }
                }
                context.startActivity(smsIntnet);
                break;

            // Types 6, 7, 12 and 0 all land here, since http, https and share links have no branch
            // of their own.
            default:
                // if neither of the types matches, mark this link as unhandled!
                handled = false;
                break;
        }

        return handled;
    }
}
