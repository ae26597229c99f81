/*
 * Adds nothing to CompressEvent; it only provides a separate event type.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

public class ExportWizardCompressEvent extends CompressEvent {
}
