/*
 * Shows one image, loaded from the /res folder, at the canvas's top-left corner. If loading fails,
 * the field stays null and paint swallows whatever drawImage throws, so the screen draws nothing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScreen extends BaseCanvas
{
    private Image image;

    public ImageScreen(String imagePath)
    {
        try
        {
            // The path is /res/ followed by imagePath, so imagePath must be relative and must not
            // start with a slash.
            this.image = Image.createImage(new StringBuffer().
                    append("/res/").append(imagePath).toString());
        }
        catch(IOException e)
        {
            // do nothing, image is simply not shown.
        }
    }

    public final void paint(Graphics g)
    {
        try {
            g.drawImage(this.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
    }
}
