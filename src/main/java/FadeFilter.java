import java.awt.image.RGBImageFilter;

//
// Fade filter: sets the alpha of every pixel to the fade level (0..255)
//

class FadeFilter extends RGBImageFilter {
  int level;

  public FadeFilter(int level) {
    this.level = level;
    canFilterIndexColorModel = true;
    }

  public int filterRGB(int x, int y, int rgb) {
    // The shift keeps only level's low 8 bits and drops the source alpha.
    return (level << 24) | (rgb & 0x00ffffff);
    }
  }
