// Stand-in for running the app here: the TIFF decoder library is not served; this one uses the JDK's ImageIO TIFF reader.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TiffBitmapFactory {

	public static class Options {
		public boolean inJustDecodeBounds;
		public int inDirectoryNumber;
		public int inSampleSize = 1;
		public long inAvailableMemory = Long.MAX_VALUE;
		public int outDirectoryCount;
		public int outWidth;
		public int outHeight;
	}

	/** Reads the page inDirectoryNumber; returns null on any failure or when the pixels would not fit in inAvailableMemory. */
	public static Bitmap decodeFile(File file, Options options) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext()) return null;
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null) return null;
			reader.setInput(in);
			options.outDirectoryCount = reader.getNumImages(true);
			if (options.inDirectoryNumber >= options.outDirectoryCount) return null;
			options.outWidth = reader.getWidth(options.inDirectoryNumber);
			options.outHeight = reader.getHeight(options.inDirectoryNumber);
			if (options.inJustDecodeBounds) return null;
			int sample = Math.max(1, options.inSampleSize);
			long width = (options.outWidth + sample - 1) / sample;
			long height = (options.outHeight + sample - 1) / sample;
			if (width * height * 4 > options.inAvailableMemory) return null;
			ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(sample, sample, 0, 0);
			BufferedImage image = reader.read(options.inDirectoryNumber, param);
			int w = image.getWidth();
			int h = image.getHeight();
			return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		} catch (IOException e) {
			return null;
		} finally {
			reader.dispose();
		}
	}
}
