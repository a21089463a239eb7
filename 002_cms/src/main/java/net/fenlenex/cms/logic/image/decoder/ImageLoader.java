package net.fenlenex.cms.logic.image.decoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes an image (JPEG, PNG, GIF, BMP and the other formats that javax.imageio reads) from a
 * stream.
 */
public class ImageLoader {

    private BufferedImage image;

    /**
     * Reads the whole image. Throws IOException when the data is no image that can be read.
     */
    public void load(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("No readable image");
        }
        image = read;
    }

    /**
     * The image read by the last load, null before it.
     */
    public BufferedImage getImage() {
        return image;
    }
}
