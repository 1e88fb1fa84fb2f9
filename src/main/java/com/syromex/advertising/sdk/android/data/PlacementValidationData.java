/*
 * Carries the pixel size of an ad placement together with two validation flags, and derives dp and
 * point sizes on request.
 */
package com.syromex.advertising.sdk.android.data;

public class PlacementValidationData {

	/**
	 * The dp and pt fields below stay 0 until setDensityDependendPixel is called.
	 */
	private int		pxWidth	= 0;
	private int		pxHeight	= 0;

	private int		dpWidth	= 0;
	private int		dpHeight	= 0;

	private int		ptWidth	= 0;
	private int		ptHeight	= 0;

	private boolean	toSmall;
	private boolean	wrongRatio;

	public PlacementValidationData(int pixelWidth, int pixelHeight, boolean toSmall, boolean wrongRatio) {
		this.pxWidth = pixelWidth;
		this.pxHeight = pixelHeight;
		this.toSmall = toSmall;
		this.wrongRatio = wrongRatio;
	}

	public int getPxWidth() {
		return pxWidth;
	}

	public int getPxHeight() {
		return pxHeight;
	}

	public int getDpWidth() {
		return dpWidth;
	}

	public int getDpHeight() {
		return dpHeight;
	}

	public int getPtWidth() {
		return ptWidth;
	}

	public int getPtHeight() {
		return ptHeight;
	}	

	/**
	 * dp is px divided by density, and pt is px scaled to 72 points per inch at the given dpi.
	 * Adding 0.5 before the int cast rounds positive values to the nearest whole number. For
	 * example, 320 px at density 2.0 gives 160 dp, and at 320 dpi gives 320*72/320 = 72 pt.
	 */
	public void setDensityDependendPixel(float density, int dpi) {

		this.dpWidth = (int) (pxWidth / density + 0.5f);
		this.dpHeight = (int) (pxHeight / density + 0.5f);

		this.ptWidth = (int) (pxWidth * 72f / dpi + 0.5f);
		this.ptHeight = (int) (pxHeight * 72f / dpi + 0.5f);
	}

	public boolean isToSmall() {
		return toSmall;
	}

	public boolean isWrongRatio() {
		return wrongRatio;
	}	
	
	@Override
	public String toString() {
	    return "MotilityPlacementValidation [pxWidth=" + pxWidth + ", pxHeight=" + pxHeight + ", dpWidth=" + dpWidth
                + ", dpHeight=" + dpHeight + ", ptWidth=" + ptWidth + ", ptHeight=" + ptHeight + ", toSmall=" + toSmall
                + ", wrongRatio=" + wrongRatio + "]";
    }	

}
