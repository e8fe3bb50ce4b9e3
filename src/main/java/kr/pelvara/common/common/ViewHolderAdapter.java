package kr.pelvara.common.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import kr.pelvara.common.util.ListUtils;

/**
 * 뷰홀더 엔트리 타입과 어댑터 아이템 타입을 구분지어 놓은 어댑터
 *
 * @param <D> 어댑터 아이템 타입
 * @param <H> 어댑터 뷰홀더 타입
 */
public abstract class ViewHolderAdapter<D, H> extends BaseAdapter {

    /**
     * Base adapter that inflates one layout for each row and reuses its holder through the view
     * tag.
     */
    protected Context context;
    protected List<H> viewHolders = ListUtils.newList();
    protected List<D> items = ListUtils.newList();

    public ViewHolderAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setItems(List<D> items) {
        // Stores a copy, so later changes to the caller's list do not reach the adapter.
        this.items = ListUtils.copyOf(items);
        notifyDataSetChanged();
    }

    public void add(D e) {
        items.add(e);
        notifyDataSetChanged();
    }

    public void addAll(int pos, List<D> elements) {
        // pos must be between 0 and the item count, or List.addAll throws.
        items.addAll(pos, elements);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers that change it must call notifyDataSetChanged themselves.
     */
    public List<D> getItems() {
        return items;
    }

    public D getLastItem() {
        if (getCount() == 0)
            return null;
        return items.get(items.size() - 1);
    }

    /**
     * 사용할 레이아웃 아이디
     *
     * @return 레이아웃 아이디
     */
    public abstract int getLayoutId();

    /**
     * 인자로 넘어오는 base view가 inflate된 xml layout이다. 그것의 holder, 즉 해당 레이아웃 대응 홀더를 생성한다.
     *
     * @param base adapter로 전달된 inflate된 layout
     * @param position 아이템 포지션
     * @return 해당 레이아웃 대응 홀더
     */
    public abstract H createViewHolder(View base, int position);

    /**
     * 아이템을 해당 홀더에 바인딩한다.
     *
     * @param holder 해당 엔트리 홀더
     * @param item 해당 아이템
     * @param position 아이템 포지션
     */
    public abstract void bindViewHolder(H holder, D item, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H bindedHolder;
        if (convertView == null) {
            // Inflated with no parent, so root layout params in the layout file are ignored.
            convertView = LayoutInflater.from(context).inflate(getLayoutId(), null);
            bindedHolder = createViewHolder(convertView, position);
            convertView.setTag(bindedHolder);
            // Every holder ever created is kept here; recycled views do not add to it.
            viewHolders.add(bindedHolder);
        } else {
            // A recycled view always carries the holder set when it was first inflated.
            bindedHolder = (H) convertView.getTag();
        }

        D item = getItem(position);
        bindViewHolder(bindedHolder, item, position);
        return convertView;
    }

}
