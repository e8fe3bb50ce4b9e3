/*
 * ListView that fetches pages through caller-supplied functions and loads further pages when
 * scrolled near the top. setSuppliers installs three things: a first-page supplier, a function
 * that turns a page's last element into the supplier of the next page, and a listener that
 * receives each page's items. loadFirstPage fetches on the io scheduler and hands non-empty
 * results to the listener on the main thread. The scroll listener starts more loads while paging
 * is enabled and no load is running. A generation counter discards pages from suppliers that were
 * replaced.
 */
package kr.pelvara.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.pelvara.common.http.Page;

public final class ReversedPageableListView<D> extends ListView {

    /**
     * Set from each page's hasMore flag, and read by the scroll listener.
     */
    private boolean pageable;

    private Function0<Page<D>> supplier;

    private Function1<? super D, ? extends Function0<Page<D>>> nextSupplierFunction;

    private Function1<? super List<? extends D>, Unit> onLoadDataListener;

    /**
     * Set before a fetch starts and cleared only after a shown page has been laid out, so scroll
     * events cannot start overlapping loads.
     */
    private boolean loading;

    private Disposable disposable;

    /**
     * Volatile because it is compared both on the io thread and on the main thread.
     */
    private volatile int generation;

    public ReversedPageableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadFirstPage() {
        // Paging stays off until the first page reports that more pages exist.
        setPageable(false);
        loading = true;
        // Pages of suppliers that a later setSuppliers replaced are dropped.
        final int generation = ++this.generation;

        final Function1<Page<D>, Unit> loader = new Function1<Page<D>, Unit>() {
            @Override
            public Unit invoke(Page<D> data) {
                handlePage(data);
                return Unit.INSTANCE;
            }

            private void handlePage(Page<D> data) {
                // Checked before touching supplier, so a stale page cannot overwrite the new
                // supplier chain.
                if (generation != ReversedPageableListView.this.generation) {
                    return;
                }
                List<D> list = data.getContent();
                setPageable(data.getHasMore());

                if (!list.isEmpty()) {
                    // The next load asks nextSupplierFunction for a supplier built from this
                    // page's last element.
                    supplier = nextSupplierFunction.invoke(list.get(list.size() - 1));
                    // The listener and transcript-mode changes must run on the UI thread. The
                    // extra post defers them to a later message, after any pending layout.
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public final void run() {
                            ReversedPageableListView.this.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Checked again, since setSuppliers may have run between the
                                    // fetch and this callback.
                                    if (generation != ReversedPageableListView.this.generation) {
                                        return;
                                    }
                                    // 잠시 transcriptMode stopped하고
                                    ReversedPageableListView.this.setTranscriptMode(TRANSCRIPT_MODE_DISABLED);

                                    // 결과 보여주고
                                    onLoadDataListener.invoke(list);

                                    // 다시 always scroll mode로 전환한다.
                                    ReversedPageableListView.this.post(new Runnable() {
                                        // Restoring the mode one post later lets the list lay out
                                        // the listener's changes without auto-scrolling, and only
                                        // then turns auto-scroll back on.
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
        disposable = Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public final void run() {
                // The supplier runs synchronously on the io thread, so it may block without
                // stalling the UI.
                loader.invoke(supplier.invoke());
            }
        });

        // Replaces any scroll listener set by an earlier loadFirstPage.
        setOnScrollListener(new ScrollListener(this, loader));
    }

    public static final class ScrollListener implements OnScrollListener {
        final ReversedPageableListView listView;

        final Function1 loader;

        ScrollListener(ReversedPageableListView view, Function1 loader) {
            listView = view;
            this.loader = loader;
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView lw, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Returns when paging is off, except when the list holds exactly one item. For
            // example, pageable false with totalItemCount 1 still goes on to the check below.
            if (!this.listView.pageable && totalItemCount != 1) {
                return;
            }

            // Triggers while any of the first 11 rows is at the top. Setting loading here on the
            // main thread stops the repeated onScroll calls from starting a second fetch.
            if (firstVisibleItem <= 10 && !this.listView.loading) {
                this.listView.loading = true;
                // Stored so that setSuppliers can cancel the latest scroll-triggered load.
                this.listView.disposable = Schedulers.io().scheduleDirect(new ScrollLoadRunnable(this));
            }
        }

        static final class ScrollLoadRunnable implements Runnable {
            final ScrollListener scrollListener;

            ScrollLoadRunnable(ScrollListener scrollListener) {
                this.scrollListener = scrollListener;
            }

            @Override
            public final void run() {
                // Reads the list's current supplier at run time, which is the one derived from the
                // last page handled.
                scrollListener.loader.invoke(scrollListener.listView.supplier.invoke());
            }
        }
    }

    private void setPageable(boolean pageable) {
        if (this.pageable != pageable) {
            this.pageable = pageable;
        }
    }

    /**
     * Cancels any load still running before replacing the suppliers; a stale page already loaded
     * is dropped by loadFirstPage's generation check, so it never reaches the new listener.
     */
    public final void setSuppliers(Function0<Page<D>> firstSupplier,
                                   Function1<? super D, ? extends Function0<Page<D>>> nextSupplierFunction,
                                   Function1<? super List<? extends D>, Unit> onLoadDataListener) {
        Disposable previous = this.disposable;
        if (previous != null) {
            previous.dispose();
        }

        this.supplier = firstSupplier;
        this.onLoadDataListener = onLoadDataListener;
        this.nextSupplierFunction = nextSupplierFunction;
        // Starts fetching the first page immediately and reinstalls the scroll listener.
        this.loadFirstPage();
    }
}
