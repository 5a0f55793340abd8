/*
 * Decodes, reshapes and encodes Android bitmaps. The decoders read resources or streams as
 * ARGB_8888, and the shaping methods draw through a Canvas onto a newly allocated ARGB_8888
 * bitmap, leaving the input untouched. Rounding and combineImages share one masking pattern: draw
 * an opaque rounded rectangle, switch the paint to SRC_IN, then draw the photo, so only pixels
 * inside the shape survive. getVideoBitmap stamps a centred play button from the app drawables
 * onto a copy, and encodeTobase64 turns a bitmap into PNG Base64 text.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 图片处理类
 *
 */
public class BitmapUtil {

    /**
     * 读取本地资源的图片
     *
     * @param context
     * @param resId 资源ID
     * @return 图片
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // ARGB_8888 keeps a full alpha channel at 8 bits per channel, which the transparency
        // handling below relies on.
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Any resource id that can be opened as a raw stream works here, and the stream is owned
        // and closed by this method.
        InputStream is = context.getResources().openRawResource(resId);
        try {
            // BitmapFactory returns null for undecodable data, and that null is passed straight to
            // the caller.
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            // Closing in finally releases the stream even when decoding throws, and a close
            // failure is only logged so the decoded bitmap is still returned.
            try {
                is.close();
            } catch (IOException e) {
                Log.e("BitmapUtil", "ERROR:"+e.getMessage(), e);
            }
        }

    }

    /**
     * 从输入流读取图片
     *
     * @param is 输入流
     * @return 图片
     */
    public static Bitmap readBitMap(InputStream is) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The caller owns the stream, and this overload does not close it.
        return BitmapFactory.decodeStream(is, null, opt);

    }


    /**
     * 从输入流读取图片，并以白色填充透明背景
     *
     * @param is 输入流
     * @return 图片，读取失败时为null
     */
    public static Bitmap readBitMapWhite(InputStream is) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap ret = BitmapFactory.decodeStream(is, null, opt);
        if (ret == null) {
            return null;
        }

        // The copy has the decoded size, so only the background changes, not the geometry.
        Bitmap output = Bitmap.createBitmap(ret.getWidth(),
                ret.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        //解决png透明背景色发黑问题
        {
            final int color = Color.WHITE;
            final Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            final Rect rect = new Rect(0, 0, ret.getWidth(),
                    ret.getHeight());
            // Order matters: the white fill goes down first and the image is drawn over it in the
            // default SRC_OVER mode, so transparent pixels end up white and half-transparent ones
            // blend toward white. Reversing the two draws would cover the image.
            canvas.drawRect(rect, paint);
            canvas.drawBitmap(ret, rect, rect, paint);
        }
        return output;
    }

    /**
     * 把图片变成圆角图片
     *
     * @param bitmap
     * @param rx 圆角的水平半径
     * @param ry 圆角的垂直半径
     * @return 圆角图片
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float rx, float ry) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so everything outside the rounded rectangle stays
        // at alpha 0 after the SRC_IN draw.
        canvas.drawARGB(0, 0, 0, 0);


        // With SRC_IN only the mask's alpha matters, not its grey; the colour just has to be
        // opaque.
        paint.setColor(0xff424242);


        canvas.drawRoundRect(rectF, rx, ry, paint);

        // SRC_IN keeps bitmap pixels only where the mask was painted, scaled by the mask's alpha,
        // which also gives the corners their anti-aliased edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // The radii are integer divisions cast afterwards, so a 100 by 60 bitmap gets rx 8 and ry
        // 5 rather than fractional values.
        return getRoundedCornerBitmap(bitmap, (float) (bitmap.getWidth() / 12), (float) (bitmap.getHeight() / 12));
    }
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height) {
        // Both radii come from the output width, so the corners are circular: a width of 120 gives
        // rx = ry = 10.
        float rx = width / 12.0f;

        return getRoundedCornerBitmap(bitmap, width, height,  rx, rx);
    }

    /**
     * 把图片缩放到指定大小并变成圆角图片
     *
     * @param bitmap
     * @param width 输出宽度
     * @param height 输出高度
     * @param rx 圆角的水平半径
     * @param ry 圆角的垂直半径
     * @return 圆角图片
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height, float rx, float ry) {
        // The output takes the requested size, not the bitmap's.
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        final Rect outRect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(outRect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);


        paint.setColor(0xff424242);


        canvas.drawRoundRect(rectF, rx, ry, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source rectangle is stretched into outRect, so a source with a different
        // aspect ratio is distorted rather than cropped.
        canvas.drawBitmap(bitmap, rect, outRect, paint);

        return output;
    }

    /**
     * Scales the entire bitmap into rect using the caller's paint, which carries the SRC_IN mode
     * in combineImages.
     */
    private static void drawPhoto(Bitmap bitmap, Rect rect, Canvas canvas, Paint paint) {

        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        Rect inRect = new Rect(0, 0, bmpW, bmpH);
        canvas.drawBitmap(bitmap, inRect, rect, paint);
    }

    /**
     * The right and bottom edges extend one pixel past x+w and y+h, so neighbouring tiles overlap
     * by one pixel. For example, with width 100 a third is 33, and the last tile at x 66 ends at
     * 100 instead of 99, so no blank column is left.
     */
    private static Rect genRect(int x, int y, int w, int h) {
        return new Rect(x, y, x+w+1, y+h+1);
    }

    /**
     * Builds a rounded tile filled with up to nine images in a fixed layout per count. Areas no
     * image covers stay the grey of the mask.
     */
    public static Bitmap combineImages(List<Bitmap>  list, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);

         final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);


        paint.setColor(0xffcccccc);
        // The corner radius is a seventh of each side: a 140 by 140 tile has 20-pixel corners.
        float radiusX = (float)width / 7.0f;

        float radiusY = (float)height / 7.0f;
        canvas.drawRoundRect(rectF, radiusX, radiusY, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A null or empty list still returns the grey rounded tile, not null.
        if (list == null) {
            return output;

        }

        int size = list.size();
        if (size == 0) {

            return  output;
        }

        if (size == 1) {
            drawPhoto(list.get(0), genRect(0, 0, width, height), canvas, paint);

        } else if (size == 2) {
            Bitmap bmp = list.get(0);
            // Two images sit side by side in the middle half of the height: at 100 by 100 they
            // occupy (0,25)-(51,76) and (50,25)-(101,76).
            drawPhoto(bmp, genRect(0, height/4, width/2, height/2), canvas, paint);
            bmp = list.get(1);
            drawPhoto(bmp, genRect(width/2, height/4, width/2, height/2), canvas, paint);

        } else if (size == 3) {
            Bitmap bmp = list.get(0);
            // Three images: one centred on the top half, two side by side on the bottom half.
            drawPhoto(bmp, genRect(width/4, 0, width/2, height/2), canvas, paint);
            bmp = list.get(1);

            drawPhoto(bmp, genRect(0, height/2, width/2, height/2), canvas, paint);
            bmp = list.get(2);

            drawPhoto(bmp, genRect(width/2, height/2, width/2, height/2), canvas, paint);

        } else if (size == 4) {

            Bitmap bmp = list.get(0);
            drawPhoto(bmp, genRect(0, 0, width/2, height/2), canvas, paint);
            bmp = list.get(1);
            drawPhoto(bmp, genRect(width/2, 0, width/2, height/2), canvas, paint);
            bmp = list.get(2);
            drawPhoto(bmp, genRect(0, height/2, width/2, height/2), canvas, paint);
            bmp = list.get(3);
            drawPhoto(bmp, genRect(width/2, height/2, width/2, height/2), canvas, paint);

        } else if (size == 5) {

            Bitmap bmp = list.get(0);

            // Five images use third-size cells. The top two start at a sixth and a half of the
            // width, so they are centred, and the two rows span height/6 to 5*height/6, so the
            // block is centred vertically.
            drawPhoto(bmp, genRect(width/6, height/6, width/3, height/3), canvas, paint);

            bmp = list.get(1);
            drawPhoto(bmp, genRect(width/2, height/6, width/3, height/3), canvas, paint);

            bmp = list.get(2);
            drawPhoto(bmp, genRect(0, height/2, width/3, height/3), canvas, paint);
            bmp = list.get(3);

            drawPhoto(bmp, genRect(width/3, height/2, width/3, height/3), canvas, paint);
            bmp = list.get(4);

            drawPhoto(bmp, genRect(width*2/3, height/2, width/3, height/3), canvas, paint);

        } else if (size == 6) {
            Bitmap bmp = list.get(0);

            // Six images form two rows of three, placed in the vertically centred band like the
            // five-image case.
            drawPhoto(bmp, genRect(0, height/6, width/3, height/3), canvas, paint);

            bmp = list.get(1);

            drawPhoto(bmp, genRect(width/3, height/6, width/3, height/3), canvas, paint);
            bmp = list.get(2);

            drawPhoto(bmp, genRect(width*2/3, height/6, width/3, height/3), canvas, paint);

            bmp = list.get(3);

            drawPhoto(bmp, genRect(0, height/2, width/3, height/3), canvas, paint);

            bmp = list.get(4);

            drawPhoto(bmp, genRect(width/3, height/2, width/3, height/3), canvas, paint);
            bmp = list.get(5);

            drawPhoto(bmp, genRect(width*2/3, height/2, width/3, height/3), canvas, paint);

        } else if (size == 7) {
            Bitmap bmp = list.get(0);

            // Seven images: one centred cell on top, then two full rows of three.
            drawPhoto(bmp, genRect(width/3, 0, width/3, height/3), canvas, paint);

            bmp = list.get(1);

            drawPhoto(bmp, genRect(0, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(2);

            drawPhoto(bmp, genRect(width/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(3);

            drawPhoto(bmp, genRect(width*2/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(4);

            drawPhoto(bmp, genRect(0, height*2/3, width/3, height/3), canvas, paint);
            bmp = list.get(5);

            drawPhoto(bmp, genRect(width/3, height*2/3, width/3, height/3), canvas, paint);
            bmp = list.get(6);
            drawPhoto(bmp, genRect(width*2/3, height*2/3, width/3, height/3), canvas, paint);
        } else if (size == 8) {

            Bitmap bmp = list.get(0);

            // Eight images: two cells centred on the top row, as in the five-image offsets, then
            // two full rows of three.
            drawPhoto(bmp, genRect(width/6, 0, width/3, height/3), canvas, paint);

            bmp = list.get(1);

            drawPhoto(bmp, genRect(width/2, 0, width/3, height/3), canvas, paint);

            bmp = list.get(2);

            drawPhoto(bmp, genRect(0, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(3);
            drawPhoto(bmp, genRect(width/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(4);
            drawPhoto(bmp, genRect(width*2/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(5);
            drawPhoto(bmp, genRect(0, height*2/3, width/3, height/3), canvas, paint);

            bmp = list.get(6);
            drawPhoto(bmp, genRect(width/3, height*2/3, width/3, height/3), canvas, paint);

            bmp = list.get(7);
            drawPhoto(bmp, genRect(width*2/3, height*2/3, width/3, height/3), canvas, paint);

        } else {
            // Nine or more images fill a 3 by 3 grid from the first nine in list order, and any
            // further entries are ignored.
            Bitmap bmp = list.get(0);

            drawPhoto(bmp, genRect(0, 0, width/3, height/3), canvas, paint);

            bmp = list.get(1);

            drawPhoto(bmp, genRect(width/3, 0, width/3, height/3), canvas, paint);

            bmp = list.get(2);
            drawPhoto(bmp, genRect(width*2/3, 0, width/3, height/3), canvas, paint);

            bmp = list.get(3);
            drawPhoto(bmp, genRect(0, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(4);
            drawPhoto(bmp, genRect(width/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(5);
            drawPhoto(bmp, genRect(width*2/3, height/3, width/3, height/3), canvas, paint);

            bmp = list.get(6);
            drawPhoto(bmp, genRect(0, height*2/3, width/3, height/3), canvas, paint);
            bmp = list.get(7);

            drawPhoto(bmp, genRect(width/3, height*2/3, width/3, height/3), canvas, paint);
            bmp = list.get(8);
            drawPhoto(bmp, genRect(width*2/3, height*2/3, width/3, height/3), canvas, paint);

        }

        return output;
    }


    /**
     * 把图片以PNG格式编码为Base64字符串
     *
     * @param bitmap
     * @return Base64字符串
     */
    public static String encodeTobase64(Bitmap bitmap) {
        // The empty initial value is always replaced by the encoded result below.
        String ret = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            Log.e("BitmapUtil", "ERROR:"+e.getMessage(), e);
        }
        // Base64.DEFAULT wraps the output with line breaks, so callers needing a single-line
        // string must handle them.
        ret = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return ret;
    }

    public static Bitmap getVideoBitmap(Context context, Bitmap input) {
        // The input is first copied onto a new bitmap so the overlay never modifies the caller's
        // bitmap.
        Bitmap output = Bitmap.createBitmap(input.getWidth(),
                input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect src = new Rect(0, 0, input.getWidth(), input.getHeight());
        Rect dest = new Rect(0, 0, input.getWidth(), input.getHeight());
        canvas.drawBitmap(input, src, dest, null);

        Drawable d =  ContextCompat.getDrawable(context, R.drawable.playbotton);
        Bitmap bmp = null;

        if (d != null) {
            BitmapDrawable bitD = (BitmapDrawable) d;
            bmp = bitD.getBitmap();
        }
        // When no button bitmap is available, the original input object is returned rather than
        // the copy.
        if (bmp == null) {
            return input;
        }

        int min = Math.min(input.getWidth(), input.getHeight());
        int buttonW = bmp.getWidth();
        int buttonH = bmp.getHeight();
        // Each button dimension is clamped separately to half the shorter side of the input, so a
        // non-square button can change shape. For example, with a 300 by 200 input and a 128 by
        // 128 button, min is 200, the button becomes 100 by 100, and it is drawn at
        // (100,50)-(200,150).
        buttonW = Math.min(buttonW, min/2);
        buttonH = Math.min(buttonH, min/2);

        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        dest = new Rect((input.getWidth()-buttonW)/2, (input.getHeight()-buttonH)/2,
                (input.getWidth()+buttonW)/2, (input.getHeight()+buttonH)/2);
        canvas.drawBitmap(bmp, src, dest, null);
        return output;
    }
}
