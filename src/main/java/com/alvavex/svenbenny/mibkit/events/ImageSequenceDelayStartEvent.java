package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * An image sequence block became visible and may start after its delay.
 */
public class ImageSequenceDelayStartEvent {
    private ImageSequenceBlock mBlock;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock block) {
        mBlock = block;
    }
}
