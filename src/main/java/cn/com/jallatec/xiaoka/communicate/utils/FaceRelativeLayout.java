/*
 * Flattens EmojiManager's pages into one list whose indexes match the grid's positions, so the
 * adapter and the click handler read the same entry for a position. A tap either inserts the
 * SpannableString EmojiManager builds for that emoji at the cursor or, for the delete icon,
 * removes one character or a whole bracketed code ending at the cursor. Nothing reaches the input
 * until setEditText has been called.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.ChatEmoji;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel under the chat input. It shows the emojis EmojiManager loaded, page after page
 * with each page's delete key; a tap inserts the emoji's code, drawn as its picture, into the
 * EditText given by setEditText, and the delete key removes the code or character before the
 * cursor.
 */
public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Seven emojis per grid row.
     */
    private static final int COLUMNS = 7;

    private EditText editText;
    /**
     * Flat list of the shown entries; grid position n is index n here, for both getView and
     * onItemClick.
     */
    private final List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

    public FaceRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Pages are walked in order, so any delete icon a page holds stays in place among that
        // page's emojis.
        for (List<ChatEmoji> page : EmojiManager.getInstance().emojiPages) {
            for (ChatEmoji emoji : page) {
                // Blank padding entries have no picture.
                if (emoji.getId() != 0) {
                    emojis.add(emoji);
                }
            }
        }
        GridView gridView = new GridView(context);
        gridView.setNumColumns(COLUMNS);
        gridView.setAdapter(new EmojiAdapter());
        gridView.setOnItemClickListener(this);
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps made before setEditText do nothing.
        if (editText == null) {
            return;
        }
        ChatEmoji emoji = emojis.get(position);
        // Can be -1 when the field has no cursor; the insert below clamps it to 0, and the delete
        // path skips it through the cursor > 0 check.
        int cursor = editText.getSelectionStart();
        Editable text = editText.getText();
        if (emoji.getId() == R.drawable.face_del_icon) {
            if (cursor > 0) {
                String before = text.toString().substring(0, cursor);
                int start = cursor - 1;
                // A whole emoji code like "[微笑]" goes at once.
                if (before.endsWith("]")) {
                    // Example: text "ab[微笑]" with the cursor at 6 gives before "ab[微笑]", open 2
                    // and substring "[微笑]"; if that equals an emoji's character, start becomes 2
                    // and four characters go, else start stays 5 and only "]" goes.
                    int open = before.lastIndexOf('[');
                    if (open >= 0 && isEmojiCode(before.substring(open))) {
                        start = open;
                    }
                }
                text.delete(start, cursor);
            }
        } else {
            SpannableString code = EmojiManager.getInstance().createImageText(getContext(), emoji.getId(),
                    emoji.getCharacter());
            // A null result from createImageText leaves the text unchanged.
            if (code != null) {
                text.insert(Math.max(cursor, 0), code);
            }
        }
    }

    /**
     * Linear scan over the shown entries, comparing the text exactly with each entry's character
     * string.
     */
    private boolean isEmojiCode(String code) {
        for (ChatEmoji emoji : emojis) {
            if (code.equals(emoji.getCharacter())) {
                return true;
            }
        }
        return false;
    }

    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return emojis.size();
        }

        @Override
        public Object getItem(int position) {
            return emojis.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled ImageView when the grid passes one, so scrolling does not build
            // a view per cell.
            ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            imageView.setImageResource(emojis.get(position).getId());
            return imageView;
        }
    }
}
