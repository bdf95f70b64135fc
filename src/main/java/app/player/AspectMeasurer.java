package app.player;

import android.view.View;

/**
 * Sizes a video view from measure specs, video size, sample aspect, rotation and aspectMode. Modes
 * are 0 fit, 1 fill, 3 keep specs, 4 16:9, 5 4:3, and any other means no larger than the video.
 */
public final class AspectMeasurer {
  private int measuredWidth;
  private int measuredHeight;
  private int videoWidth;
  private int videoHeight;
  private int sarNum;
  private int sarDen;
  private int rotation;
  private int aspectMode = 0;

  public AspectMeasurer(View view) { }

  public void measure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSpec = widthMeasureSpec;
    int heightSpec = heightMeasureSpec;
    // At 90 or 270 degrees the specs are swapped so the math runs in video orientation. The
    // results are not swapped back.
    if (rotation == 90 || rotation == 270) {
      widthSpec = heightMeasureSpec;
      heightSpec = widthMeasureSpec;
    }
    int width = View.getDefaultSize(videoWidth, widthSpec);
    int height = View.getDefaultSize(videoHeight, heightSpec);
    // Until both video dimensions are >0, only getDefaultSize applies.
    if (aspectMode != 3) {
      if (videoWidth > 0 && videoHeight > 0) {
        int widthSpecMode = View.MeasureSpec.getMode(widthSpec);
        widthSpec = View.MeasureSpec.getSize(widthSpec);
        int heightSpecMode = View.MeasureSpec.getMode(heightSpec);
        heightSpec = View.MeasureSpec.getSize(heightSpec);
        if (widthSpecMode == View.MeasureSpec.AT_MOST &&
                heightSpecMode == View.MeasureSpec.AT_MOST) {
          // Example: AT_MOST 1080x1920 with 1920x1080 video in mode 0 gives a spec ratio of
          // 0.5625, below 1.78. Width stays 1080 and height becomes 1080/1.78 = 607.
          float specAspectRatio = (float) widthSpec / (float) heightSpec;
          float displayAspectRatio;
          switch (aspectMode) {
            case 4: // 16:9
              displayAspectRatio = 16.0f / 9.0f;
              // The forced ratio is inverted to match the swapped specs.
              if (rotation == 90 || rotation == 270) {
                displayAspectRatio = 9.0f / 16.0f;
              }
              break;
            case 5: // 4:3
              displayAspectRatio = 4.0f / 3.0f;
              if (rotation == 90 || rotation == 270) {
                displayAspectRatio = 3.0f / 4.0f;
              }
              break;
            default:
              displayAspectRatio = (float) videoWidth / (float) videoHeight;
              // Example: 720x576 with SAR 16/15 gives 1.25*16/15 = 1.33.
              if (sarNum > 0 && sarDen > 0) {
                displayAspectRatio = displayAspectRatio * sarNum / sarDen;
              }
              break;
          }
          boolean shouldBeWider = displayAspectRatio > specAspectRatio;
          switch (aspectMode) {
            case 0: // fit inside the bounds
            case 4:
            case 5:
              if (shouldBeWider) {
                // too wide, fix width
                heightSpec = (int) (widthSpec / displayAspectRatio);
              } else {
                // too high, fix height
                widthSpec = (int) (heightSpec * displayAspectRatio);
              }
              break;
            case 1: // fill the bounds
              if (shouldBeWider) {
                // too wide, fix height
                widthSpec = (int) (heightSpec * displayAspectRatio);
              } else {
                // too high, fix width
                heightSpec = (int) (widthSpec / displayAspectRatio);
              }
              break;
            // The fixed side never exceeds the video size, e.g. a 3000-wide bound with 1920 video
            // uses 1920.
            default: // not larger than the video size
              if (shouldBeWider) {
                // too wide, fix width
                widthSpec = Math.min(videoWidth, widthSpec);
                heightSpec = (int) (widthSpec / displayAspectRatio);
              } else {
                // too high, fix height
                heightSpec = Math.min(videoHeight, heightSpec);
                widthSpec = (int) (heightSpec * displayAspectRatio);
              }
              break;
          }
          width = widthSpec;
          height = heightSpec;
        } else if (widthSpecMode == View.MeasureSpec.EXACTLY &&
                heightSpecMode == View.MeasureSpec.EXACTLY) {
          // the size is fixed
          width = widthSpec;
          height = heightSpec;

          // Compares cross products in integers. Example: 1000x1000 with 1920x1080 video gives
          // height 1000*1080/1920 = 562.
          if (videoWidth * height < width * videoHeight) {
            width = height * videoWidth / videoHeight;
          } else if (videoWidth * height > width * videoHeight) {
            height = width * videoHeight / videoWidth;
          }
        } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
          // only the width is fixed, adjust the height to match aspect ratio if possible
          width = widthSpec;
          height = width * videoHeight / videoWidth;
          if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpec) {
            // couldn't match aspect ratio within the constraints
            height = heightSpec;
          }
        } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
          // only the height is fixed, adjust the width to match aspect ratio if possible
          height = heightSpec;
          width = height * videoWidth / videoHeight;
          if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpec) {
            // couldn't match aspect ratio within the constraints
            width = widthSpec;
          }
        } else {
          // neither the width nor the height are fixed, try to use actual video size
          width = videoWidth;
          height = videoHeight;
          if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpec) {
            // too tall, decrease both width and height
            height = heightSpec;
            width = height * videoWidth / videoHeight;
          }
          if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpec) {
            // too wide, decrease both width and height
            width = widthSpec;
            height = width * videoHeight / videoWidth;
          }
        }
      }
    } else {
      // mode 3: keep the measure specs as they are
      width = widthSpec;
      height = heightSpec;
    }
    // Read back through getMeasuredWidth/Height after each measure call.
    this.measuredWidth = width;
    this.measuredHeight = height;
  }

  public int getMeasuredHeight() {
    return measuredHeight;
  }

  public int getMeasuredWidth() {
    return measuredWidth;
  }

  public void setAspectMode(int m) {
    aspectMode = m;
  }

  public void setRotation(int i) {
    this.rotation = i;
  }

  public void setSampleAspect(int n, int d) {
    this.sarNum = n;
    this.sarDen = d;
  }

  /**
   * Both must be >0 for aspect handling to apply.
   */
  public void setVideoSizeValues(int w, int h) {
    this.videoWidth = w;
    this.videoHeight = h;
  }
}
