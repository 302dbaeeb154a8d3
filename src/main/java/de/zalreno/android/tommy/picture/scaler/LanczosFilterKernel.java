/*
 * Builds sampled Lanczos weights for a separable filter, set up separately for x and y. Per axis
 * the constructor fixes a kernel width, a center index and a stretch factor from the lobe count
 * and the scale factor. generateX and generateY then fill a caller's array with one weight per
 * slot, shifted by a sub-pixel offset.
 */
package de.zalreno.android.tommy.picture.scaler;

/**
 * An implementation of the Lanczos-Kernel.
 * 
 */
public class LanczosFilterKernel implements FilterKernel {

    /**
     * Stored as a double so that lanczos can compare sample positions against it directly.
     */
    private final double lobes;
    private final int kernelSizeX;
    private final int kernelCenterX;
    private final double scaleX;
    
    private final int kernelSizeY;
    private final int kernelCenterY;
    private final double scaleY;
    /**
     * Creates a Lanczos filter with the given lobe count.
     * 
     * @param lobeCount the number of lobes of the filter
     * @param factorX the scale factor along the x-axis - scale from x1 to x<code>factorX</code>
     * @param factorY the scale factor along the y-axis - scale from y1 to y<code>factorY</code>
     */
    public LanczosFilterKernel(int lobeCount, double factorX, double factorY) {
        
        lobes = lobeCount;

        // Below 1 the kernel has one slot per lobe on each side plus the center, and scaleX is 1.
        // For example, 3 lobes give 7 slots with the center at 3.
        if (factorX < 1d) {
            kernelSizeX = lobeCount * 2 + 1;
            kernelCenterX = kernelSizeX >> 1;
            scaleX = (double) lobeCount / (double) kernelCenterX;

        } else {
            // Above that the kernel widens with the factor, and scaleX squeezes the positions back
            // into the lobe range. For example, 3 lobes at factor 2.5 give ceil(7.5) = 8, so 17
            // slots, center 8 and scaleX 0.375.
            kernelSizeX = Math.max((int) Math.ceil(factorX * lobeCount), 1) * 2 + 1;
            kernelCenterX = kernelSizeX >> 1;
            scaleX = (double) lobeCount / (double) kernelCenterX;
        }

        if (factorY < 1d) {
            kernelSizeY = lobeCount * 2 + 1;
            kernelCenterY = kernelSizeY >> 1;
            scaleY = (double) lobeCount / (double) kernelCenterY;

        } else {
            kernelSizeY = Math.max((int) Math.ceil(factorY * lobeCount), 1) * 2 + 1;
            kernelCenterY = kernelSizeY >> 1;
            scaleY = (double) lobeCount / (double) kernelCenterY;
        }
    }

    @Override
    public int getSizeX() {
        return kernelSizeX;
    }

    @Override
    public int getSizeY() {
        return kernelSizeY;
    }

    @Override
    public int getCenterX() {
        return kernelCenterX;
    }

    @Override
    public int getCenterY() {
        return kernelCenterY;
    }

    @Override
    public void generateX(double shift, double[] dest) {
        generateX(shift, dest, 0);
    }

    @Override
    public void generateX(double shift, double[] dest, int offset) {
        // dest needs kernelSizeX free slots starting at offset. The weights are scaled by scaleX
        // but not normalized, and with shift 0 the outermost slots land exactly on plus or minus
        // lobes, so they get 0.
        for (int i = 0; i < kernelSizeX; ++i) {
            final double x = (i - kernelCenterX - shift) * scaleX;
            dest[i + offset] = lanczos(x, lobes) * scaleX;
        }
    }

    @Override
    public void generateY(double shift, double[] dest) {
        generateY(shift, dest, 0);
    }

    @Override
    public void generateY(double shift, double[] dest, int offset) {
        for (int i = 0; i < kernelSizeY; ++i) {
            final double y = (i - kernelCenterY - shift) * scaleY;
            dest[i + offset] = lanczos(y, lobes) * scaleY;
        }
    }

    private static double sinc(final double x) {
        final double px = x * Math.PI;
        return Math.sin(px) / px;
    }

    private static double lanczos(final double x, final double lanczosLobes) {
        // Handles sinc's 0/0 at the center, where the limit is 1.
        if (x == 0d) {
            return 1d;
        }
        if(x <= -lanczosLobes || x >= lanczosLobes) {
            return 0d;
        }
        return sinc(x) * sinc(x / lanczosLobes);
    }
}
