/*
 * Stand-in for the outside pHash program `run` (stubs/bin/run starts it): prints an image's 64-bit
 * DCT perceptual hash in hex, computed as the anti-cheat library computes it (Jni.phash).
 */
package pHash;

import com.misarel.similar.engine.Jni;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Run {
    public static void main(String[] args) throws Exception {
        BufferedImage image = ImageIO.read(new File(args[0]));
        if (image == null) {
            System.err.println("not an image: " + args[0]);
            System.exit(1);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        System.out.println(Jni.phash(image.getRGB(0, 0, width, height, null, 0, width), width, height));
    }
}
