/*
 * Turns a source image plus a title and a subtitle into a 450×450 cover picture in one of five
 * styles. render is the only entry point: it stores the context, screen density, both texts and
 * their derived text sizes in static fields, makes a mutable scaled copy of the image, and picks a
 * style method by number. Each style method reads those static fields, so it works only after
 * render has set them, and every later call overwrites them. Each style loads a font and a logo
 * from the app's assets and resources on every call, and draws between a Canvas save and restore.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.RectShape;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Calendar;

public class CoverArtRenderer {
    /**
     * Shared by all calls and set by render before any style method runs; the style methods use it
     * to open assets and resources.
     */
    private static Context context;
    /**
     * Pixels per density-independent pixel, used only to shrink each style's logo.
     */
    private static float density;
    private static String titleText;
    private static String subtitleText;
    private static int titleSize;
    private static int subtitleSize;

    public static Bitmap render(int style, Context c, Bitmap bitmap, String text1, String text2) {
        titleText = text1;
        subtitleText = text2;

        context = c;

        density = c.getResources().getDisplayMetrics().density;

        // Both sides are forced to 450 pixels, so non-square images are stretched, and the false
        // flag skips filtering. Every style's positions assume this 450 size.
        bitmap = Bitmap.createScaledBitmap(bitmap, 450, 450, false);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // getConfig can return null for a format it cannot describe; ARGB_8888 is then used so
        // copy still gets a valid config.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // copy with true returns a mutable bitmap, which a Canvas needs in order to draw onto it.
        Bitmap result = bitmap.copy(bitmapConfig, true);

        // Text sizes in pixels shrink by one per character: a 12-character title gives 70 − 12 =
        // 58, and a 5-character subtitle gives 60 − 5 = 55. A title of 70 characters or more gives
        // zero or less.
        titleSize = 70 - titleText.length();
        subtitleSize = 60 - subtitleText.length();

        // A style number outside 1 to 5 leaves result as the plain scaled copy, with no text or
        // logo.
        switch (style) {
            case 1:
                result = drawArtistStyle(result);
                break;
            case 2:
                result = drawDaysStyle(result);
                break;
            case 3:
                result = drawCodeStyle(result);
                break;
            case 4:
                result = drawYearStyle(result);
                break;
            case 5:
                result = drawNeonStyle(result);
                break;
        }

        return result;
    }

    /**
     * Draws in place on the given mutable bitmap: a faint black wash, the logo at bottom-left,
     * then the centered title with the subtitle directly beneath it.
     */
    private static Bitmap drawArtistStyle(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.l_art);

        RectShape rectShape = new RectShape();
        rectShape.resize(bitmap.getWidth(),bitmap.getHeight());

        Paint dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        // Alpha 50 out of 255 makes the black rectangle a faint wash over the whole image.
        dimPaint.setAlpha(50);

        Typeface artistFont = Typeface.createFromAsset(context.getAssets(), "fonts/artistFont.ttf");
        Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/titleFont.ttf");

        TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.WHITE);
        paint1.setTypeface(artistFont);
        paint1.setFakeBoldText(true);
        paint1.setTextSize(titleSize);
        paint1.setShadowLayer(1, 0, 1, Color.WHITE);
        // Text wraps within 450 − 16 = 434 pixels; positionX1 is then (450 − 434) / 2 = 8, worked
        // out in integers before it becomes a float.
        int width = canvas.getWidth() - 16;
        StaticLayout layout1 = new StaticLayout(titleText, paint1, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
        int lHeight1 = layout1.getHeight();

        TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint2.setTypeface(titleFont);
        paint2.setTextSize(subtitleSize);
        paint2.setShadowLayer(1, 0, 1, Color.WHITE);
        int width2 = canvas.getWidth() - 16;
        StaticLayout layout2 = new StaticLayout(subtitleText, paint2, width2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);

        // Dividing by 1.4 puts the title block below the middle: a 100-pixel-high title starts at
        // (450 − 100) / 1.4 = 250.
        float positionY1 = (bitmap.getHeight() - lHeight1) / 1.4f;
        float positionX1 = (bitmap.getWidth() - width) / 2;

        // The logo is drawn at half its density-independent size: a 300-pixel logo on a density-2
        // screen becomes 300 / 2 / 2 = 75 pixels, and logoY leaves a 10-pixel bottom margin.
        int logoWidth = (int) ((logo.getWidth() / density) / 2);
        int logoHeight = (int) ((logo.getHeight() / density) / 2);
        int logoY = bitmap.getHeight() - logoHeight - 10;

        canvas.save();
        // The wash is drawn before the logo and the text, so it dims only the photo beneath them.
        rectShape.draw(canvas,dimPaint);
        logo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, false);
        canvas.drawBitmap(logo, 10, logoY, new Paint());
        canvas.translate(positionX1, positionY1);
        layout1.draw(canvas);
        // Moving down by the title's height puts the top of the subtitle exactly at the bottom of
        // the title.
        canvas.translate(0, layout1.getHeight());
        layout2.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Draws in place, like the artist style, but the text is left-aligned from (20, 20) and the
     * subtitle goes above the title.
     */
    private static Bitmap drawDaysStyle(Bitmap bitmap) {
        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/days.ttf");
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.l_art2);
        Canvas canvas = new Canvas(bitmap);

        RectShape rectShape = new RectShape();
        rectShape.resize(bitmap.getWidth(), bitmap.getHeight());

        Paint dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        dimPaint.setAlpha(50);

        TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.rgb(255,0,66));
        paint1.setTypeface(myFont);
        paint1.setTextSize(titleSize);
        paint1.setShadowLayer(1, 0, 1, Color.rgb(255, 0, 66));
        int width = canvas.getWidth() - 16;
        StaticLayout layout1 = new StaticLayout(titleText, paint1, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint2.setTypeface(myFont);
        paint2.setTextSize(subtitleSize);
        paint2.setShadowLayer(1, 0, 1, Color.WHITE);
        int width2 = canvas.getWidth() - 16;
        StaticLayout layout2 = new StaticLayout(subtitleText, paint2, width2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        int logoWidth = (int) ((logo.getWidth() / density) / 2);
        int logoHeight = (int) ((logo.getHeight() / density) / 2);
        int logoY = bitmap.getHeight() - logoHeight - 10;

        canvas.save();
        rectShape.draw(canvas,dimPaint);
        logo = Bitmap.createScaledBitmap(logo, logoWidth,logoHeight,false);
        canvas.drawBitmap(logo, 10, logoY, new Paint());
        canvas.translate(20, 20);
        // An empty subtitle draws nothing and adds no offset, so the title moves up to the top
        // position.
        if (!subtitleText.isEmpty()) {
            layout2.draw(canvas);
            canvas.translate(0, layout2.getHeight());
        }
        layout1.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Unlike the styles above, this draws into a fresh 450×450 bitmap and returns it, so the
     * bitmap passed in is only read.
     */
    private static Bitmap drawCodeStyle(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(450,450, Bitmap.Config.ARGB_8888);
        Canvas grayscaleCanvas = new Canvas(result);

        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the photo gray as it is copied into result; the second Canvas then
        // draws on top of that gray copy.
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        grayscaleCanvas.drawBitmap(bitmap, 0, 0, paint);

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/CODE Bold.otf");
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.l_art3);
        Bitmap textPanel = BitmapFactory.decodeResource(context.getResources(), R.drawable.cloud);
        Canvas canvas = new Canvas(result);

        RectShape rectShape = new RectShape();
        rectShape.resize(bitmap.getWidth(), bitmap.getHeight());

        Paint dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        dimPaint.setAlpha(50);

        TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.rgb(58,219,168));
        paint1.setTypeface(myFont);
        // The title here is 10 pixels smaller than its base size: a 12-character title gets 70 −
        // 12 − 10 = 48.
        paint1.setTextSize(titleSize - 10);
        paint1.setShadowLayer(1, 0, 1, Color.rgb(58, 219, 168));
        int width = canvas.getWidth() - 16;
        StaticLayout layout1 = new StaticLayout(titleText, paint1, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint2.setTypeface(myFont);
        paint2.setTextSize(subtitleSize);
        paint2.setShadowLayer(1, 0, 1, Color.WHITE);
        int width2 = canvas.getWidth() - 16;
        StaticLayout layout2 = new StaticLayout(subtitleText, paint2, width2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        int logoWidth = (int) ((logo.getWidth() / density) / 2);
        int logoHeight = (int) ((logo.getHeight() / density) / 2);
        int logoY = bitmap.getHeight() - logoHeight - 10;

        canvas.save();
        rectShape.draw(canvas,dimPaint);
        // The side panel, stretched to 234×450 over the left side, is drawn only when at least one
        // of the two texts is non-empty.
        if (!titleText.isEmpty() || !subtitleText.isEmpty()) {
            textPanel = Bitmap.createScaledBitmap(textPanel, 234, 450, false);
            canvas.drawBitmap(textPanel, 0, 0, new Paint());
        }
        logo = Bitmap.createScaledBitmap(logo, logoWidth,logoHeight,false);
        canvas.drawBitmap(logo, 10, logoY, new Paint());
        canvas.translate(20, 20);
        // An empty title adds no offset, so the subtitle then starts at the top; the subtitle
        // itself is always drawn.
        if (!titleText.isEmpty()) {
            layout1.draw(canvas);
            canvas.translate(0, layout1.getHeight());
        }
        layout2.draw(canvas);
        canvas.restore();

        return result;
    }

    /**
     * Builds a gray copy with a blue tint, writes the current year in large faint type at the
     * top-left, puts the logo at top-right, then centers the title with an optional bar and
     * subtitle below it.
     */
    private static Bitmap drawYearStyle(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888);
        Canvas grayscaleCanvas = new Canvas(result);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        grayscaleCanvas.drawBitmap(bitmap, 0, 0, paint);

        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.l_art2);
        Canvas canvas = new Canvas(result);

        RectShape rectShape = new RectShape();
        rectShape.resize(bitmap.getWidth(), bitmap.getHeight());

        Paint tintPaint = new Paint();
        tintPaint.setColor(Color.rgb(0, 153, 191));
        // Alpha 80 lays a blue tint over the gray copy and leaves the photo visible.
        tintPaint.setAlpha(80);

        RectShape thinRect = new RectShape();
        // A full-width bar 7 pixels high, drawn between the title and the subtitle.
        thinRect.resize(bitmap.getWidth(), 7);

        Paint thinRectPaint = new Paint();
        thinRectPaint.setColor(Color.rgb(40, 40, 40));

        TextPaint paintYear = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paintYear.setColor(Color.WHITE);
        paintYear.setTypeface(myFont);
        paintYear.setTextSize(200);
        // setAlpha must come after setColor, because setColor with white would set the alpha back
        // to fully opaque.
        paintYear.setAlpha(30);
        int width = canvas.getWidth() - 16;
        // The year comes from the device clock at render time, so the same input gives a different
        // picture in another year.
        StaticLayout layout0 = new StaticLayout(Calendar.getInstance().get(Calendar.YEAR) + "", paintYear, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.WHITE);
        paint1.setTypeface(myFont);
        paint1.setTextSize(titleSize);
        paint1.setShadowLayer(1, 0, 1, Color.rgb(40, 40, 40));
        int width1 = canvas.getWidth() - 16;
        StaticLayout layout1 = new StaticLayout(titleText, paint1, width1, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);

        TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.rgb(40, 40, 40));
        paint2.setTypeface(myFont);
        paint2.setTextSize(subtitleSize + 10);
        paint2.setShadowLayer(1, 0, 1, Color.WHITE);
        int width2 = canvas.getWidth() - 16;
        StaticLayout layout2 = new StaticLayout(subtitleText, paint2, width2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);

        int logoWidth = (int) ((logo.getWidth() / density) / 2);
        int logoHeight = (int) ((logo.getHeight() / density) / 2);
        // The logo sits 10 pixels in from the top-right corner: a 75-pixel logo gets x = 450 − 75
        // − 10 = 365.
        int logoX = bitmap.getWidth() - logoWidth - 10;
        int logoY = 10;

        int width3 = canvas.getWidth() - 16;
        int lHeight1 = layout1.getHeight();

        // The divisor 1.3 puts the title a little higher than the artist style does: a 100-pixel
        // title starts at 350 / 1.3 ≈ 269.
        float positionY1 = (bitmap.getHeight() - lHeight1) / 1.3f;
        float positionX1 = (bitmap.getWidth() - width3) / 2;

        canvas.save();
        rectShape.draw(canvas,tintPaint);
        logo = Bitmap.createScaledBitmap(logo, logoWidth,logoHeight,false);
        canvas.drawBitmap(logo, logoX, logoY, new Paint());
        // It is drawn before any translate, so the year's top-left corner sits at the canvas
        // origin.
        layout0.draw(canvas);
        canvas.translate(positionX1, positionY1);
        layout1.draw(canvas);
        if (!subtitleText.isEmpty()) {
            // The bar starts 10 pixels left of the text column (x = 8 − 10 = −2) and 5 pixels
            // above the title's bottom. The next translate restores x and moves down 7 − 5 = 2
            // pixels before the subtitle.
            canvas.translate(-10, layout1.getHeight() - 5);
            thinRect.draw(canvas, thinRectPaint);
            canvas.translate(10, thinRect.getHeight() - 5);
            layout2.draw(canvas);
        }
        canvas.restore();

        return result;
    }

    /**
     * Draws in place: the p5 overlay, stretched to 450×450, covers the photo with no wash, the
     * logo goes at top-right, and the subtitle and then the title are stacked from x = 30.
     */
    private static Bitmap drawNeonStyle(Bitmap bitmap) {
        Typeface neonFont = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.l_art);
        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.p5);
        Canvas canvas = new Canvas(bitmap);

        TextPaint paint1 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(Color.rgb(255,20,92));
        paint1.setTypeface(neonFont);
        paint1.setTextSize(titleSize);
        paint1.setShadowLayer(2, 0, 2, Color.rgb(29, 10, 65));
        int width = canvas.getWidth() - 16;
        StaticLayout layout1 = new StaticLayout(titleText, paint1, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        TextPaint paint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.rgb(255,20,92));
        paint2.setTypeface(neonFont);
        // The subtitle is 10 pixels larger than its base size: a 5-character subtitle gets 60 − 5
        // + 10 = 65.
        paint2.setTextSize(subtitleSize + 10);
        paint2.setShadowLayer(2, 0, 2, Color.rgb(29, 10, 65));
        int width2 = canvas.getWidth() - 16;
        StaticLayout layout2 = new StaticLayout(subtitleText, paint2, width2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        int logoWidth = (int) ((logo.getWidth() / density) / 2);
        int logoHeight = (int) ((logo.getHeight() / density) / 2);
        int logoX = bitmap.getWidth() - logoWidth - 10;
        int logoY = 10;

        int lHeight1 = layout1.getHeight();
        // Only the title's height is used here, yet the subtitle is drawn first at this y: a
        // 100-pixel title puts the subtitle at 350 / 1.2 ≈ 292.
        float positionY1 = (bitmap.getHeight() - lHeight1) / 1.2f;

        canvas.save();
        overlay = Bitmap.createScaledBitmap(overlay, 450, 450, false);
        canvas.drawBitmap(overlay, 0, 0 , new Paint());
        logo = Bitmap.createScaledBitmap(logo, logoWidth,logoHeight,false);
        canvas.drawBitmap(logo, logoX, logoY, new Paint());
        canvas.translate(30, positionY1);
        layout2.draw(canvas);
        // Moving down 15 pixels less than the subtitle's height makes the title overlap the
        // subtitle's bottom edge a little.
        canvas.translate(0, layout2.getHeight() - 15);
        layout1.draw(canvas);
        canvas.restore();

        return bitmap;
    }
}
