package com.alvavex.svenbenny.mibkit.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadServiceBinder;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards download and listener events from the bus to the bound download service. Events that
 * arrive before the binder connects are queued, then replayed once it connects.
 */
public class IssueView extends RelativeLayout implements ServiceConnection {

    private DownloadServiceBinder service;
    private List<DownloadVerticalEvent> pendingDownloads = new ArrayList<DownloadVerticalEvent>();
    private List<VerticalDownloadListenerEvent> pendingListenerEvents = new ArrayList<VerticalDownloadListenerEvent>();

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @see android.view.View#View(android.content.Context)
     */
    public IssueView(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public IssueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet,
     * int)
     */
    public IssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registering in the constructor lets events posted before attachment be queued.
        // onAttachedToWindow checks first because registering twice throws in EventBus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Binding on every attach pairs with the unbind on detach. Reattaching after a detach
        // registers and binds again.
        getContext().bindService(new Intent(getContext(), MIBDownloadService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        getContext().unbindService(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The cast requires the service to hand out a DownloadServiceBinder.
        this.service = (DownloadServiceBinder) service;
        // Queued downloads are replayed before queued listener events. onEvent no longer queues
        // now that the service is set, so clearing after each loop drops nothing.
        for (DownloadVerticalEvent event : pendingDownloads) {
            onEvent(event);
        }
        pendingDownloads.clear();
        for (VerticalDownloadListenerEvent event : pendingListenerEvents) {
            onEvent(event);
        }
        pendingListenerEvents.clear();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // From here on, events queue again until the next connection.
        this.service = null;
    }

    public void onEvent(final DownloadVerticalEvent pEvent) {
        if (service == null) {
            pendingDownloads.add(pEvent);
        } else {
            service.enqueueWithNotification(pEvent.getIssueUrl(), pEvent.getUserAgent(), pEvent.getDownloadDirectory(), pEvent.getVerticalLink(), pEvent.getListener(), pEvent.getPriority());
        }
    }

    /**
     * Any action other than 0 or 1 is dropped once connected. While disconnected it is still
     * queued.
     */
    public void onEvent(final VerticalDownloadListenerEvent pEvent) {
        if (service == null) {
            pendingListenerEvents.add(pEvent);
        } else {
            // action 0 adds the listener, action 1 removes it
            if (pEvent.getAction() == 0) {
                service.addListener(pEvent.getIssueUrl(), pEvent.getVerticalLink(), pEvent.getListener());
            } else if (pEvent.getAction() == 1) {
                service.removeListener(pEvent.getIssueUrl(), pEvent.getVerticalLink(), pEvent.getListener());
            }
        }
    }
}
