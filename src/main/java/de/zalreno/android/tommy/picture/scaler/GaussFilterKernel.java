package de.zalreno.android.tommy.picture.scaler;

/**
 * An implementation of a Gauss filter kernel.
 *
 */
public class GaussFilterKernel implements FilterKernel {

    private final int kernelSizeX;
    private final int kernelCenterX;
    private final double sigmaX;
    
    private final int kernelSizeY;
    private final int kernelCenterY;
    private final double sigmaY;

    /**
     * Creates a Gauss filter.
     * 
     * @param factorX the scale factor along the x-axis - scale from x1 to x<code>factorX</code>
     * @param factorY the scale factor along the y-axis - scale from y1 to y<code>factorY</code>
     */
    public GaussFilterKernel(double factorX, double factorY) {
        
        // The size is always odd. At or above 1 it grows with the factor: factor 2 gives ceil(6) *
        // 2 + 1 = 13, center 6, sigma 1. Below 1, it is fixed at 7 with sigma 0.5.
        kernelSizeX = factorX < 1d ? 7 : (int) Math.ceil(3d * factorX) * 2 + 1;
        // Half the odd size, rounded down: 13 gives 6, so the center tap has six taps on each
        // side.
        kernelCenterX = kernelSizeX >> 1;
        sigmaX = factorX < 1d ? 0.5D : 0.5D * factorX;

        kernelSizeY = factorY < 1d ? 7 : (int) Math.ceil(3d * factorY) * 2 + 1;
        kernelCenterY = kernelSizeY >> 1;
        sigmaY = factorY < 1d ? 0.5D : 0.5D * factorY;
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
        
        double sum = 0d;
        for (int i = 0; i < kernelSizeX; ++i) {
            // shift moves the peak between taps. With shift 0 the center tap gets weight 1 before
            // normalizing.
            final double x = gaussian(i - kernelCenterX - shift, sigmaX);
            dest[i + offset] = x;
            sum += x;
        }
        /* normalize the kernel to keep image brightness the same */
        if (sum > 0) {
            // Skipped only if every weight underflows to 0, which avoids dividing by zero.
            for (int i = 0; i < kernelSizeX; ++i) {
                dest[i + offset] /= sum;
            }
        }
    }
    @Override
    public void generateY(double shift, double[] dest) {
        generateY(shift, dest, 0);
    }

    @Override
    public void generateY(double shift, double[] dest, int offset) {
        double sum = 0d;
        for (int i = 0; i < kernelSizeY; ++i) {
            final double x = gaussian(i - kernelCenterY - shift, sigmaY);
            dest[i + offset] = x;
            sum += x;
        }
        /* normalize the kernel to keep image brightness the same */
        if (sum > 0) {
            for (int i = 0; i < kernelSizeY; ++i) {
                dest[i + offset] /= sum;
            }
        }
    }

    /**
     * Not normalized: the peak is 1 at x = 0. generateX/generateY scale the weights to sum to 1.
     */
    private static double gaussian(double x, double sigma) {
        return Math.exp(- (x * x) / (2d * sigma * sigma));
    }
}
