/*
 * Orders resource file names so that those best suited to the current screen sort first. Each name
 * is ranked by whether its tablet class matches the device, then with non-default labels before
 * "default", then by nearest width, height and dpi.
 */
package com.alvavex.svenbenny.applib.screen;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pagesuite.umcdroid.R;

import java.util.Comparator;

public class ResourceNameComparator implements Comparator {
	private final Resources resources;
	
	@Override
	public int compare(Object lhs, Object rhs) {
		// This is a raw Comparator, so elements that are not Strings throw ClassCastException.
		return compareByScreen((String)lhs,(String)rhs);
	}

	public ResourceNameComparator(Resources resources) {
		this.resources = resources;
	}

	public int compareByScreen(final String strL, final String strR) {
		// The part before the first dot splits on underscores into label, width, height and dpi. A
		// name lacking a dot, lacking four parts or lacking numbers in parts 1 to 3 throws.
		final String resNameL = strL.substring(0, strL.indexOf("."));
		final String resNameR = strR.substring(0, strR.indexOf("."));
		final String[] nameSegmentsL = resNameL.split("_");
		final String[] nameSegmentsR = resNameR.split("_");

		// current screen parameters
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		int physW;
		int physH;
		int orientation = resources.getConfiguration().orientation;
		// In portrait the pixel sizes are swapped, so physW and physH always describe the screen
		// as held in landscape.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			physW = metrics.widthPixels;
			physH = metrics.heightPixels;
		} else {
			physW = metrics.heightPixels;
			physH = metrics.widthPixels;
		}
		
		boolean isTablet = isTablet(metrics.heightPixels, metrics.widthPixels, metrics.xdpi);

		int result = 0;
		int xL = Integer.valueOf(nameSegmentsL[1]);
		int yL = Integer.valueOf(nameSegmentsL[2]);
		int dpiL = Integer.valueOf(nameSegmentsL[3]);
		int xR = Integer.valueOf(nameSegmentsR[1]);
		int yR = Integer.valueOf(nameSegmentsR[2]);
		int dpiR = Integer.valueOf(nameSegmentsR[3]);
		boolean isTabletL = isTablet(xL, yL, dpiL);
		boolean isTabletR = isTablet(xR, yR, dpiR);
		
		if(isTabletL != isTabletR) {
			
			// A name in the device's own class sorts first; on a tablet, a tablet name L against a
			// phone name R gives -1.
			result = isTablet == isTabletL ? -1 : 1;
			
		} else {
			
			// default
			if("default".equals(nameSegmentsL[0]) && !"default".equals(nameSegmentsR[0])) {
				result = 1;
			} else if(!"default".equals(nameSegmentsL[0]) && "default".equals(nameSegmentsR[0])) {
				result = -1;
			} else {
				
				// resolution x
				int deltaWidthL = Math.abs(physW - xL);
				int deltaWidthR = Math.abs(physW - xR);
				// For example, with physW 1280 and widths 1280 and 1920, the deltas are 0 and 640,
				// so L sorts first; a tie falls through to height and then dpi.
				if (deltaWidthL < deltaWidthR) 
					result = -1;
				else if (deltaWidthL > deltaWidthR) 
					result = 1;
				else {
					
					// resolution y 
					int deltaHeightL = Math.abs(physH - yL);
					int deltaHeightR = Math.abs(physH - yR);
					if (deltaHeightL < deltaHeightR) 
						result = -1;
					else if (deltaHeightL > deltaHeightR) 
						result = 1;
					else {
						
						// dpi
						int deltaDpiL = Math.abs((int) metrics.xdpi - dpiL);
						int deltaDpiR = Math.abs((int) metrics.xdpi - dpiR);
						if (deltaDpiL < deltaDpiR) 
							result = -1;
						else if (deltaDpiL > deltaDpiR) 
							result = 1;
						else 
							result = 0;
						
					}
					
				}
				
			}
			
		}

		return result;

	}
	
	/**
	 * Computes the diagonal in inches from pixels over dpi and compares it with the
	 * tablet_screen_size dimension; 1280 by 800 at 160 dpi gives 8 by 5, about 9.43.
	 */
	boolean isTablet(int x, int y, float dpi) {
		final double x0 = (double) x / dpi;
	    final double y0 = (double) y / dpi;
	    double diag = Math.sqrt(x0*x0 + y0*y0);
	    float tabletScreenSize = resources.getDimension(R.dimen.tablet_screen_size);
	    return diag > tabletScreenSize;
	}

}
