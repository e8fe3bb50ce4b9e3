package kr.pelvara.common.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // 좌우 여백 설정
        outRect.right = horizontalSpacing
        // Every item gets the same spacing on both sides, so neighbouring columns are separated by
        // twice horizontalSpacing.
        outRect.left = horizontalSpacing

        // 세로 여백은 bottom에 적용하고, top은 첫 줄만 준다
        outRect.bottom = verticalSpacing

        // span 수 가져오기 (GridLayoutManager)
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 0

        // 현재 아이템의 position
        val position = parent.getChildAdapterPosition(view)

        // 첫 줄이면 top 여백도 주기
        if (position < spanCount) {
            outRect.top = verticalSpacing
        } else {
            outRect.top = 0
        }
    }
}
