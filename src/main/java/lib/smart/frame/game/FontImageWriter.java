/*
 * Renders text with an Android Paint onto an ARGB_8888 Bitmap. After each write, it passes the
 * resulting pixel array and the stored parent handle to GameJNILib.fontImageCopyImageRawData.
 * setupImageArea must run before any drawing, because until a bitmap exists writeString,
 * writeStringAtMatrix and clear return without effect. setFont runs from the constructor and can
 * run again later; it sizes the shared Paint so glyph line height matches the requested size. The
 * write methods draw over whatever the bitmap already holds. writeString lays out wrapped,
 * newline-separated lines, while writeStringAtMatrix places one character per cell of a grid.
 */
package lib.smart.frame.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

// *********************************************************************************************
// メイン処理
// *********************************************************************************************
public class FontImageWriter {
    /**
     * Reference text size at which setFont measures the typeface's line height before scaling to
     * the requested size. Only the ratio matters, so if line height grows in proportion to text
     * size, any positive value gives the same result.
     */
    private static final float ADJUST_FONT_SIZE = 16.0f;

    /**
     * フォントタイプ定義：デフォルト
     */
    public static final int FONT_TP_DEFAULT = 0x00;

    /**
     * フォントタイプ定義：サンセリフ体
     */
    public static final int FONT_TP_SANS_SERIF = 0x01;

    /**
     * フォントタイプ定義：セリフ体
     */
    public static final int FONT_TP_SERIF = 0x02;

    /**
     * フォントタイプ定義：等幅(Monospace)フォント
     */
    public static final int FONT_TP_MONOSPACE = 0x03;

    /**
     * フォントスタイル定義：Normal
     */
    public static final int FONT_ST_NORMAL = 0x00;

    /**
     * フォントスタイル定義：Bold
     */
    public static final int FONT_ST_BOLD = 0x01;

    /**
     * フォントスタイル定義：Italic
     */
    public static final int FONT_ST_ITALIC = 0x02;

    /**
     * フォントスタイル定義：Bold & Italic
     */
    public static final int FONT_ST_BOLD_ITALIC = 0x03;

    /**
     * 左寄せ定義
     */
    public static final int FONT_AL_X_LEFT = 0x00;

    /**
     * 中央寄せ定義
     */
    public static final int FONT_AL_X_CENTER = 0x01;

    /**
     * 右寄せ定義
     */
    public static final int FONT_AL_X_RIGHT = 0x02;

    /**
     * Handle received in the constructor and passed unchanged with every pixel upload; this class
     * does not otherwise read it.
     */
    private long m_pParentFontImgOBJ = 0;
    private Paint m_Paint = null;
    private Bitmap m_Bitmap = null;
    /**
     * These mirror the bitmap size from setupImageArea and give the row stride and pixel count in
     * getBitmapPixels. Their zero start values make every drawing method return early before
     * setup.
     */
    private int m_ImageW = 0;
    private int m_ImageH = 0;

    // *********************************************************************************************
    // publicメソッド
    // *********************************************************************************************
    // ---------------------------------------------------------------------------------------------
    /**
     * コンストラクタ
     * @param   p_parent_font_img_obj	親フォントイメージOBJ
     * @param   font_type 				フォントタイプ
     * @param   font_style 				フォントスタイル
     * @param   font_size 				フォントサイズ
     */
    public FontImageWriter(long p_parent_font_img_obj,byte font_type,byte font_style,float font_size) {
        m_pParentFontImgOBJ = p_parent_font_img_obj;
        m_Paint = new Paint();
        // Text is drawn in opaque white, so the glyph shape lives in the alpha channel and
        // antialiased edges become partial alpha.
        m_Paint.setARGB(0xff,0xff,0xff,0xff);
        setFont(font_type,font_style,font_size);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * イメージのセットアップ
     * @param   img_w 		イメージ幅
     * @param   img_h 		イメージ高さ
     */
    public void setupImageArea(int img_w,int img_h) {
        // Each call creates a new bitmap and drops the previous contents. Bitmap.createBitmap
        // throws IllegalArgumentException for a width or height of zero or less, so the size
        // fields are stored only once creation succeeds.
        m_Bitmap = Bitmap.createBitmap(img_w,img_h,Bitmap.Config.ARGB_8888);
        m_ImageW = img_w;
        m_ImageH = img_h;
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * フォントのセットアップ
     * @param   font_type 			フォントタイプ
     * @param   font_style 			フォントスタイル
     * @param   font_size 			フォントサイズ
     */
    public void setFont(byte font_type,byte font_style,float font_size) {
        // Unknown type or style codes fall through both switches and keep Typeface.DEFAULT and
        // NORMAL. The int constants work as byte case labels because their values fit in a byte.
        Typeface base_typeface = Typeface.DEFAULT;
        switch(font_type) {
            case FONT_TP_SANS_SERIF :
                base_typeface = Typeface.SANS_SERIF;
                break;

            case FONT_TP_SERIF :
                base_typeface = Typeface.SERIF;
                break;

            case FONT_TP_MONOSPACE :
                base_typeface = Typeface.MONOSPACE;
                break;
        }

        int style = Typeface.NORMAL;
        switch(font_style) {
            case FONT_ST_BOLD :
                style = Typeface.BOLD;
                break;

            case FONT_ST_ITALIC :
                style = Typeface.ITALIC;
                break;

            case FONT_ST_BOLD_ITALIC :
                style = Typeface.BOLD_ITALIC;
                break;
        }

        Typeface new_typeface = Typeface.create(base_typeface,style);
        m_Paint.setTypeface(new_typeface);

        // 基準文字サイズの調整
        m_Paint.setTextSize(ADJUST_FONT_SIZE);
        Paint.FontMetrics font_metrics = m_Paint.getFontMetrics();
        // Scales the size so the measured line height (bottom minus top) equals font_size. If the
        // typeface measures 20 from top to bottom at size 16, a font_size of 32 gives 32 * 16 / 20
        // = 25.6.
        float text_size = (font_size * ADJUST_FONT_SIZE) / (font_metrics.bottom - font_metrics.top);
        m_Paint.setTextSize(text_size);
        m_Paint.setAntiAlias(true);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * 文字列の書き込み
     * @param   text 			テキスト
     * @param   x 				基準となるX座標の位置
     * @param   y 				基準となるY座標の位置
     * @param   align_x 		Xの基準位置(0:左 1:中央 2:右)
     */
    public void writeString(String text,int x,int y,byte align_x) {
        if( (m_Bitmap == null)||
            (m_ImageW <= 0)||
            (m_ImageH <= 0) ) {
            return;
        }

        // 処理のセットアップ
        Canvas canvas = new Canvas(m_Bitmap);

        // ベースラインの調整
        Paint.FontMetrics font_metrics = m_Paint.getFontMetrics();
        // FontMetrics.top is negative, so subtracting it puts the baseline below y and makes y the
        // top of the first row. With top at -15, y 10 draws on baseline 25.
        float draw_y = y - font_metrics.top;
        // Row pitch is the full top-to-bottom extent, matching the height setFont calibrated to
        // font_size.
        float line_ofs_y = font_metrics.bottom-font_metrics.top;

        // アライメントの設定
        Paint.Align align = Paint.Align.LEFT;
        switch(align_x) {
            case FONT_AL_X_CENTER :
                align = Paint.Align.CENTER;
                break;

            case FONT_AL_X_RIGHT :
                align = Paint.Align.RIGHT;
                // Right-aligned text ends one pixel left of x.
                x -= 1;
                break;
        }
        m_Paint.setTextAlign(align);

        // Canvasに描画
        String line_str = null;
        int return_index = 0;
        int text_len = text.length();
        int search_index = 0;
        // Each pass draws one row. A fresh line is taken up to the next newline, and whatever does
        // not fit is carried in line_str to the next row. For "ab\ncd", "ab" ends at index 2 and
        // search_index becomes 3; then "cd" ends at text_len 5, and search_index 6 stops the loop.
        // A trailing newline adds no row, while "\n\n" inside the text yields an empty line that
        // draws nothing but still advances draw_y.
        while(search_index < text_len) {
            if(line_str == null) {
                // 改行文字の検索
                return_index = text.indexOf("\n",search_index);
                if(return_index != -1) {
                    // 改行文字があった場合
                    line_str = text.substring(search_index,return_index);
                }
                else {
                    line_str = text.substring(search_index);
                    return_index = text_len;
                }
            }

            // テキスト描画
            int draw_str_len = m_Paint.breakText(line_str,true,m_ImageW,null);
            // breakText measures from the start of line_str against the whole image width,
            // regardless of x or alignment.
            if((draw_str_len == 0) && (line_str.length() > 0)) {
                // A character wider than the image still gets a row of its own, so the loop moves on.
                draw_str_len = line_str.offsetByCodePoints(0,1);
            }
            String draw_str = line_str.substring(0,draw_str_len);
            canvas.drawText(draw_str,x,draw_y,m_Paint); // テキスト描画
            draw_y += line_ofs_y;

            if(draw_str_len < line_str.length()) {
                line_str = line_str.substring(draw_str_len);
            }
            else {
                line_str = null;
                // Skips the newline at return_index; at the end of the text this goes one past
                // text_len and ends the loop.
                search_index = return_index + 1;
            }
        }

        // 最終的な描画
        int[] img_pixels = getBitmapPixels();
        // The whole bitmap is uploaded after every call, including earlier drawing that clear has
        // not removed. An empty text still uploads.
        GameJNILib.fontImageCopyImageRawData(m_pParentFontImgOBJ,img_pixels);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * 文字列の書き込み(一文字ずつマトリクス状に事前に配置されたイメージに対して描画)
     * @param   text 			テキスト
     * @param   x 				基準となるX座標の位置
     * @param   y 				基準となるY座標の位置
     * @param   img_one_w 		一つの画像幅
     * @param   img_one_h 		一つの画像高さ
     * @param   font_row_num 	文字の行方向個数
     * @param   font_clm_num 	文字の列方向個数
     */
    public void writeStringAtMatrix(String text,int x,int y,int img_one_w,int img_one_h,int font_row_num,int font_clm_num) {
        if( (m_Bitmap == null)||
            (m_ImageW <= 0)||
            (m_ImageH <= 0) ) {
            return;
        }

        // 処理のセットアップ
        Canvas canvas = new Canvas(m_Bitmap);

        // ベースラインの調整
        Paint.FontMetrics font_metrics = m_Paint.getFontMetrics();
        // Centers the ascent-to-descent box vertically in a cell of height img_one_h. With ascent
        // -12, descent 4 and a 24-pixel cell, the baseline is y + 12 + (24 - 16) * 0.5 = y + 16.
        float draw_y = y - font_metrics.ascent + (img_one_h - (font_metrics.descent-font_metrics.ascent)) * 0.5f;

        // アライメントの設定
        m_Paint.setTextAlign(Paint.Align.CENTER);

        // Center alignment plus a half-cell offset draws each character at its cell's horizontal
        // middle, with cells taken left to right from x.
        float draw_ofs_x = img_one_w * 0.5f;
        float draw_ofs_y = 0.0f;
        int row_index = 0;
        int clm_index = 0;
        int font_num = font_row_num * font_clm_num;
        int text_len = text.length();
        // At most rows times columns characters are read, and a newline counts as one of them even
        // though it draws nothing.
        int draw_num = Math.min(font_num, text_len);

        // ループ
        for(int i=0; i < draw_num;i++) {
            String tmp_str = text.substring(i,i+1);

            // A newline moves to the start of the next row; once all rows are used, the rest of
            // the text is dropped.
            if(tmp_str.equals("\n")) {
                row_index++;
                if(row_index >= font_row_num) {
                    break;
                }

                draw_ofs_y += img_one_h;
                draw_ofs_x = img_one_w * 0.5f;
                clm_index = 0;

                continue;
            }

            // 描画
            canvas.drawText(tmp_str, x + draw_ofs_x, draw_y + draw_ofs_y, m_Paint);

            // A row that fills its font_clm_num cells wraps to the next row the same way a newline
            // does.
            clm_index++;
            if(clm_index < font_clm_num) {
                draw_ofs_x += img_one_w;
            }
            else {
                row_index++;
                if(row_index >= font_row_num) {
                    break;
                }

                draw_ofs_y += img_one_h;
                draw_ofs_x = img_one_w * 0.5f;
                clm_index = 0;
            }
        }

        // 最終的な描画
        int[] img_pixels = getBitmapPixels();
        GameJNILib.fontImageCopyImageRawData(m_pParentFontImgOBJ,img_pixels);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * クリア
     */
    public void clear() {
        // Only the bitmap is erased here; the cleared image reaches GameJNILib with the next write
        // call.
        if( (m_Bitmap == null)||
            (m_ImageW <= 0)||
            (m_ImageH <= 0) ) {
            return;
        }

        // 処理のセットアップ
        m_Bitmap.eraseColor(Color.TRANSPARENT);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * ビットマップの画素の取得
     * @return	画素
     */
    private int[] getBitmapPixels() {
        int[] img_pixels = null;
        if( (m_Bitmap == null)||
            (m_ImageW <= 0)||
            (m_ImageH <= 0) ) {
            return img_pixels;
        }

        // 画素の取得
        int img_pixel_count = m_ImageW * m_ImageH;
        // Pixels are read row-major with stride m_ImageW, so pixel (px, py) lands at index py *
        // m_ImageW + px.
        img_pixels = new int[img_pixel_count];
        m_Bitmap.getPixels(img_pixels,0,m_ImageW,0,0,m_ImageW,m_ImageH);

        // アルファが0の画素を透明な白に置き換え
        for(int img_pixel_index=0;img_pixel_index<img_pixel_count;img_pixel_index++) {
            // Every fully transparent pixel gets white color channels, whatever RGB the bitmap
            // held, while its alpha stays 0.
            if((img_pixels[img_pixel_index] & 0xff000000) == 0) {
                img_pixels[img_pixel_index] = 0x00ffffff;
            }
        }

        return img_pixels;
    }
}
