package de.zalreno.android.tommy.picture.scaler;

/**
 * A filter kernel that is used in the scaler.
 * 
 */
public interface FilterKernel {

    /**
     * Gets the size of the kernel along the x-axis.
     * 
     * @return the size of the kernel along the x-axis
     */
    int getSizeX();

    /**
     * Gets the size of the kernel along the y-axis.
     * 
     * @return the size of the kernel along the y-axis
     */
    int getSizeY();

    /**
     * Gets the center of the kernel along the x-axis.
     * 
     * @return the center of the kernel along the x-axis
     */
    int getCenterX();

    /**
     * Gets the center of the kernel along the y-axis.
     * 
     * @return the center of the kernel along the y-axis
     */
    int getCenterY();

    /**
     * Generates an array with <i>KernelSizeX</i> elements that defines the factors for every index if the x-value is at
     * the center.
     * 
     * @param shift the deviation of the x-value from the center
     * @param dest the destination array where the values will be placed
     */
    void generateX(double shift, double[] dest);

    /**
     * Generates an array with <i>KernelSizeX</i> elements that defines the factors for every index if the x-value is at
     * the center.
     * 
     * @param shift the deviation of the x-value from the center
     * @param dest the destination array where the values will be placed
     * @param offset the offset where the array should start in the destination buffer
     */
    void generateX(double shift, double[] dest, int offset);

    /**
     * Generates an array with <i>KernelSizeY</i> elements that defines the factors for every index if the y-value is at
     * the center.
     * 
     * @param shift the deviation of the y-value from the center
     * @param dest the destination array where the values will be placed
     */
    void generateY(double shift, double[] dest);

    /**
     * Generates an array with <i>KernelSizeY</i> elements that defines the factors for every index if the y-value is at
     * the center.
     * 
     * @param shift the deviation of the y-value from the center
     * @param dest the destination array where the values will be placed
     * @param offset the offset where the array should start in the destination buffer
     */
    void generateY(double shift, double[] dest, int offset);
}
