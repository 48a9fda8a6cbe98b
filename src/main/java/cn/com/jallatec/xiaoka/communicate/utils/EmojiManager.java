/*
 * Turns bracketed emoji codes in chat text into inline images and builds the paged emoji picker.
 * loadEmojis reads name-and-code lines through AudioFileUtil, fills the code-to-name map and the
 * list of emojis whose drawable exists, and then splits that list into pages. buildExpressionText
 * uses the map to place image spans over matching tokens. Bitmaps are scaled and kept in a
 * soft-reference cache keyed by resource id. The single lazily created instance keeps all of this
 * state, and loadEmojis appends to it without clearing.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseArray;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.ChatEmoji;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {
    private static EmojiManager instance;
    /**
     * Number of emojis per picker page. Each built page also gets one extra delete entry.
     */
    private int emojisPerPage = 20;
    /**
     * Keyed by the code text from the config file. Each [...] match found in text is looked up
     * here as a whole, brackets included.
     */
    private HashMap<String, String> emojiCodeToName = new HashMap();
    private List<ChatEmoji> emojiList = new ArrayList();

    /**
     * 分页后的表情列表
     */
    public List<List<ChatEmoji>> emojiPages = new ArrayList<>();
    /**
     * 表情图片资源缓存
     */
    private SparseArray<SoftReference<Bitmap>> bitmapCache = new SparseArray();

    private EmojiManager() {
    }

    public static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }
        return instance;
    }

    /**
     * 扫描短信文本u,将表情编码转换为表情
     */
    public SpannableString buildExpressionText(Context context, String u) {
        SpannableString spannableString = new SpannableString(u);
        // Flag 2 is Pattern.CASE_INSENSITIVE. The pattern matches "[", one or more characters
        // other than "]", then "]", so [smile] is one token and [] is not.
        Pattern sinaPattern = Pattern.compile("\\[[^\\]]+\\]", 2);
        try {
            // Spans are set on the same SpannableString that is returned. An exception stops the
            // scan but keeps any spans already placed.
            applyEmojiSpans(context, spannableString, sinaPattern, 0);
        } catch (Exception e1) {
            String msg = e1.getMessage();
            Log.e("dealExpression", msg);
        }

        return spannableString;
    }

    /**
     * 根据message 将表情编码转换为表情
     * @param context
     * @param resId 图片资源id
     * @param message 想要转换的字符串
     * @return 返回处理后的表情字符串
     */
    public SpannableString createImageText(Context context, int resId, String message) {

        SpannableString spannableString;
        // Null or empty input returns null, not an empty string.
        if (TextUtils.isEmpty(message)) {
            spannableString = null;
        } else {
            ImageSpan span = new ImageSpan(context, loadScaledBitmap(resId, context));
            spannableString = new SpannableString(message);
            // One image covers the whole message, so every character is drawn as that single
            // image.
            spannableString.setSpan(span, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * 将文本中匹配到的表情编码替换为对应的表情图片
     */
    private void applyEmojiSpans(Context context, SpannableString spannableString, Pattern patten, int start) {
        Matcher matcher = patten.matcher(spannableString);

        // start moves past each converted match. The loop stops when no match is left or a
        // converted match reached the end of the text. Unknown codes stay as plain text.
        while (matcher.find() && start < spannableString.length()) {
            String uString = matcher.group();
            String imageName = this.emojiCodeToName.get(uString);
            if (!TextUtils.isEmpty(imageName)) {
                // Drawables are resolved by name at run time, and 0 means no drawable has that
                // name.
                int res = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                if (res != 0) {
                    ImageSpan imageSpan = new ImageSpan(context, this.loadScaledBitmap(res, context));
                    start = matcher.start() + uString.length();
                    // Because the span is inclusive at its start, text inserted exactly there
                    // joins the span.
                    spannableString.setSpan(imageSpan, matcher.start(), start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * 加载优化表情大小的图片资源
     */
    private Bitmap loadScaledBitmap(int res, Context context) {
        SoftReference<Bitmap> reference = this.bitmapCache.get(res);
        Bitmap bitmap;
        // A cache hit needs both an entry and a bitmap the garbage collector has not cleared.
        // Otherwise the resource is decoded and cached again.
        if (reference != null && (bitmap = reference.get()) != null) {
            return bitmap;
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);
            int size = DisplayUtil.dpToPx(context, 25.0F);
            // Scaled to a square of 25 dp converted by DisplayUtil, ignoring the source's aspect
            // ratio.
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            if (bitmap != null) {
                this.bitmapCache.put(res, new SoftReference(bitmap));
            }
            return bitmap;
        }
    }

    public void loadEmojis(Context context) {
        List<String> emojiNameCodes = AudioFileUtil.readEmojiConfig(context);
        this.parseEmojiList(emojiNameCodes, context);
    }

    private void parseEmojiList(List<String> emojiNameCodes, Context context) {
        if (emojiNameCodes != null) {
            try {
                Iterator iterator = emojiNameCodes.iterator();

                while (iterator.hasNext()) {
                    String nameCode = (String) iterator.next();
                    // Each line splits on commas. The first part is a file name whose text after
                    // the last dot is dropped, and the second part is the code. A name without a
                    // dot or a line without a comma throws, which the catch below handles, ending
                    // the parse before any pages are built.
                    String[] splits = nameCode.split(",");
                    String emojiName = splits[0].substring(0, splits[0].lastIndexOf("."));
                    String emojiCode = splits[1];
                    // The code is mapped even if no drawable matches. applyEmojiSpans checks the
                    // id again, so such codes still stay as text.
                    this.emojiCodeToName.put(emojiCode, emojiName);
                    int resId = context.getResources().getIdentifier(emojiName, "drawable", context.getPackageName());
                    if (resId != 0) {
                        ChatEmoji facialEntry = new ChatEmoji();
                        facialEntry.setId(resId);
                        facialEntry.setCharacter(emojiCode);
                        facialEntry.setFaceName(emojiName);
                        this.emojiList.add(facialEntry);
                    }
                }

                // Rounded up: 45 emojis give 3 pages, 40 emojis give 2 pages and 0 emojis give
                // no page.
                int pageCount = (int) Math.ceil(this.emojiList.size() / (double) emojisPerPage);
                Log.d("Test", "pageCount" + pageCount);

                for (int i = 0; i < pageCount; ++i) {
                    this.emojiPages.add(this.getEmojiPage(i));
                }
                Log.d("Test", "emojiLists size:" + this.emojiPages.size());
            }catch (Exception e){
                LogUtils.logException(e);
            }

        }
    }

    /**
     * 对表情进行分页
     */
    private List<ChatEmoji> getEmojiPage(int pageIndex) {
        // With 45 emojis, page 2 covers indexes 40 to 45. It is then padded with 15 blank entries
        // to reach 20 and gets the delete entry, 21 items in all.
        int startIndex = pageIndex * this.emojisPerPage;
        int endIndex = startIndex + this.emojisPerPage;
        Log.d("Test", "startIndex:" + startIndex);
        Log.d("Test", "endIndex:" + endIndex);
        Log.d("Test", "emojis.size():" + this.emojiList.size());

        if (endIndex > this.emojiList.size()) {
            endIndex = this.emojiList.size();
        }
        List<ChatEmoji> list = new ArrayList<>();
        list.addAll(this.emojiList.subList(startIndex, endIndex));
        if (list.size() < this.emojisPerPage) {
            for (int i = list.size(); i < this.emojisPerPage; ++i) {
                ChatEmoji model = new ChatEmoji();
                list.add(model);
            }
        }
        Log.d("Test", "list.size():" + list.size());
        Log.d("Test", "pageSize:" + this.emojisPerPage);

        // After padding, the list always holds exactly emojisPerPage items, so every page ends
        // with the delete icon.
        if (list.size() == this.emojisPerPage) {
            ChatEmoji model = new ChatEmoji();
            model.setId(R.drawable.face_del_icon);
            list.add(model);
        }

        return list;
    }
}
