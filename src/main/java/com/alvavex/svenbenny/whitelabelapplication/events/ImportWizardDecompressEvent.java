/*
 * Adds no members; its distinct type lets event subscribers tell these decompress requests apart.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

public class ImportWizardDecompressEvent extends DecompressEvent {

}
