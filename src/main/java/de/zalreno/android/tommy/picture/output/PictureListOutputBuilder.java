package de.zalreno.android.tommy.picture.output;

/**
 * An output builder to build list of pictures.
 * 
 * @param <T> the output type
 */
public interface PictureListOutputBuilder<T> extends PictureOutputBuilder<T> {}
