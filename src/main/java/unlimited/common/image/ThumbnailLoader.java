package unlimited.common.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes small previews of image files.
 */
public class ThumbnailLoader {

    /**
     * @return the image (jpg, gif, bmp) scaled to fit width x height, keeping
     * its proportions; null where the file can't be read
     */
    public Image createThumbnail( String path, int width, int height ) {
	BufferedImage image;
	try {
	    image = ImageIO.read( new File( path ) );
	} catch( IOException e ) {
	    return null;
	}
	if( image == null ) {
	    return null;
	}
	double scale = Math.min( (double)width / image.getWidth(), (double)height / image.getHeight() );
	int thumbWidth = Math.max( 1, (int)( image.getWidth() * scale ) );
	int thumbHeight = Math.max( 1, (int)( image.getHeight() * scale ) );
	BufferedImage thumbnail = new BufferedImage( thumbWidth, thumbHeight, BufferedImage.TYPE_INT_ARGB );
	Graphics2D g = thumbnail.createGraphics();
	g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
	g.drawImage( image, 0, 0, thumbWidth, thumbHeight, null );
	g.dispose();
	return thumbnail;
    }
}
