package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import i.s;
import i.y.b.l_2;

import java.util.List;

import kr.pelvara.common.http.Page;

/**
 * List that loads pages in reverse, newest first, asking for older pages as the user scrolls near
 * the top.
 */
public final class ReversedPageableListView<D> extends ListView {

    private boolean pageable;

    private i.y.b.a<Page<D>> supplier;

    private l_2<? super D, ? extends i.y.b.a<Page<D>>> nextSupplierFunction;

    private l_2<? super List<? extends D>, s> onLoadDataListener;

    private boolean loading;

    private f.a.a.c.c_2 disposable;

    public ReversedPageableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each page's last item is passed to nextSupplierFunction to build the supplier for the
     * following page, so items must be ordered that way.
     */
    private void loadFirstPage() {
        setPageable(false);
        loading = false;

        final l_2<Page<D>, s> loader = new l_2<Page<D>, s>() {
            @Override
            public s b(Page<D> data) {
                handlePage(data);
                return s.a;
            }

            private void handlePage(Page<D> data) {
                List<D> list = data.getContent();
                setPageable(data.getHasMore());

                // An empty page keeps the old supplier and never clears loading, so no further
                // page is requested.
                if (!list.isEmpty()) {
                    supplier = nextSupplierFunction.b(list.get(list.size() - 1));
                    f.a.a.a.d.b.b().d(new Runnable() {
                        @Override
                        public final void run() {
                            ReversedPageableListView.this.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // 잠시 transcriptMode stopped하고
                                    ReversedPageableListView.this.setTranscriptMode(TRANSCRIPT_MODE_DISABLED);

                                    // 결과 보여주고
                                    onLoadDataListener.b(list);

                                    // 다시 always scroll mode로 전환한다.
                                    ReversedPageableListView.this.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            ReversedPageableListView.this.setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                            loading = false;
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        };

        // scroll을 보기 전에 데이터를 먼저 load
        disposable = f.a.a.j.a.b().d(new Runnable() {
            @Override
            public final void run() {
                loader.b(supplier.d());
            }
        });

        // Installed after the first load starts; scroll events will not fire a second request
        // while loading stays true.
        setOnScrollListener(new ScrollListener(this, loader));
    }

    public static final class ScrollListener implements OnScrollListener {
        final ReversedPageableListView listView;

        final l_2 loader;

        ScrollListener(ReversedPageableListView view, l_2 loader) {
            listView = view;
            this.loader = loader;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            i.y.c.i_2.e(absListView, "absListView");
        }

        @Override
        public void onScroll(AbsListView lw, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            i.y.c.i_2.e(lw, "lw");
            // A list with exactly one item still tries to page even if pageable is false.
            if (!this.listView.pageable && totalItemCount != 1) {
                return;
            }

            // Prefetch starts once the first visible row is within 10 of the top.
            if (firstVisibleItem <= 10 && !this.listView.loading) {
                this.listView.loading = true;
                this.listView.disposable = f.a.a.j.a.b().d(new ScrollLoadRunnable(this));
            }
        }

        static final class ScrollLoadRunnable implements Runnable {
            final ScrollListener scrollListener;

            ScrollLoadRunnable(ScrollListener scrollListener) {
                this.scrollListener = scrollListener;
            }

            @Override
            public final void run() {
                ScrollListener listener = this.scrollListener;
                l_2 loader = listener.loader;
                Object page = listener.listView.supplier.d();
                loader.b(page);
            }
        }
    }

    /**
     * The first page hides paging until the result says more exists.
     */
    private void setPageable(boolean pageable) {
        if (this.pageable != pageable) {
            this.pageable = pageable;
        }
    }

    /**
     * Cancels any load still running before replacing the suppliers, so a stale page is never
     * delivered to the new listener.
     */
    public final void setSuppliers(i.y.b.a<Page<D>> firstSupplier,
                                   l_2<? super D, ? extends i.y.b.a<Page<D>>> nextSupplierFunction,
                                   l_2<? super List<? extends D>, s> onLoadDataListener) {
        f.a.a.c.c_2 previous = this.disposable;
        if (previous != null) {
            previous.dispose();
        }

        this.supplier = firstSupplier;
        this.onLoadDataListener = (l_2) onLoadDataListener;
        this.nextSupplierFunction = (l_2) nextSupplierFunction;
        this.loadFirstPage();
    }
}
