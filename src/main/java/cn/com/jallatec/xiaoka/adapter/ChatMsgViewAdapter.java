/*
 * Adapts chat message entities to list rows by handing each row's view and type to a
 * ChatRoomBubble built for that message. The bubble's type code is cached per position while its
 * row is built, and getItemViewType answers from that cache, giving -1 for a position not yet
 * rendered. Either notify call clears the cache, since positions may then hold different messages.
 * The image and delete callbacks are passed into each bubble together with its position.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import cn.com.jallatec.xiaoka.communicate.utils.ChatRoomBubble;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

public class ChatMsgViewAdapter extends ArrayAdapter<ChatMsgEntity> {
    /**
     * Maps a position to the bubble type code recorded by the most recent getView for that
     * position.
     */
    private final SparseIntArray mItemTypeArray = new SparseIntArray();

    private Context ctx;
    private ImageCallBack mImageCallBack;
    private DeleteCallBack mDeleteCallBack;

    public ChatMsgViewAdapter(Context context, ImageCallBack imageCallBack,
                              DeleteCallBack deleteCallBack) {
        super(context, 0);
        ctx = context;
        mImageCallBack = imageCallBack;
        mDeleteCallBack = deleteCallBack;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mItemTypeArray.clear();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mItemTypeArray.clear();
        super.notifyDataSetInvalidated();
    }

    @Override
    public ChatMsgEntity getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mItemTypeArray.get(position, -1);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every type code a bubble can report, since the list view sizes its recycling
        // pools from this count.
        return ChatRoomBubble.getTypeCount();
    }

    @Override
    public View getView(int postion, View converView, ViewGroup parent) {
        ChatMsgEntity mChatMsgEntity = getItem(postion);
        ChatRoomBubble mCreate = ChatRoomBubble.createChatRoomBubble(
                getContext(), mChatMsgEntity, mImageCallBack, mDeleteCallBack, postion);
        // Record the type before returning the view so later getItemViewType calls for this
        // position match the bubble actually shown.
        mItemTypeArray.put(postion, mCreate.getTypeCode());
        return mCreate.getView(converView, parent);
    }

    public interface ImageCallBack {
        void imageOnClick(int position);
    }

    public interface DeleteCallBack {
        void deleteOnClick(int position);
    }

}
