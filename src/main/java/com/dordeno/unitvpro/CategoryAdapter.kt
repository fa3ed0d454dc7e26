/*
 * Shows a fixed list of categories as focusable TV rows, choosing one of two item layouts and, in
 * fullscreen mode, larger text and taller rows. The selected id is read from
 * selectedCategoryIdProvider on every bind, so the adapter keeps no selection state itself.
 * Callers change the selection elsewhere, then call refreshSelection so only the old and new rows
 * rebind. Focus, key-down and click events are passed on to the callbacks, and a click can be
 * followed by a delayed refocus.
 */
package com.dordeno.unitvpro

import android.graphics.Color
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val categories: List<Category>,
    private val selectedCategoryIdProvider: () -> String = { "" },
    private val refocusItemAfterClick: Boolean = true,
    private val fullscreenStyle: Boolean = false,
    private val iboStyle: Boolean = false,
    private val onCategoryFocus: ((Category) -> Unit)? = null,
    private val onCategoryKey: ((keyCode: Int) -> Boolean)? = null,
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val layoutRes = if (iboStyle) R.layout.item_ibo_category else R.layout.item_category
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)
        if (fullscreenStyle) {
            // mutate gives each row its own background state, so pressed or focused changes on one
            // row do not show on other rows that share the drawable.
            view.background = view.background?.mutate()
        }
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        // Id "0" always gets a fixed label. A null name becomes an empty label.
        holder.tvName.text = if (category.categoryId == "0") "TODOS" else (category.categoryName ?: "").uppercase()
        // The activated state is only ever set in the ibo layout.
        holder.itemView.isActivated = iboStyle && category.categoryId == selectedCategoryIdProvider()

        // Fullscreen: texto más grande y filas más altas.
        if (fullscreenStyle) {
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            holder.tvName.setPadding(
                holder.tvName.paddingLeft,
                dp(18, holder.itemView),
                holder.tvName.paddingRight,
                dp(18, holder.itemView)
            )
            // Values are in dp. At density 2.0 this minimum height is 116 px.
            holder.itemView.minimumHeight = dp(58, holder.itemView)
        }

        // La categoría seleccionada se muestra con texto azul; el resto, en blanco.
        holder.tvName.setTextColor(
            if (category.categoryId == selectedCategoryIdProvider()) SELECTED_BLUE else Color.WHITE
        )

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (fullscreenStyle) {
                // Al perder el foco no debe quedar en estado presionado.
                if (!hasFocus) view.isPressed = false
                // Refreshing and jumping the drawable state applies the new look at once, without
                // a transition.
                view.refreshDrawableState()
                view.jumpDrawablesToCurrentState()
            }
            if (hasFocus) {
                // The position is read when focus arrives, not taken from bind time. getOrNull
                // drops NO_POSITION (-1) and stale indexes.
                val currentPosition = holder.bindingAdapterPosition
                val currentCategory = categories.getOrNull(currentPosition)
                if (currentCategory != null) {
                    onCategoryFocus?.invoke(currentCategory)
                }
            }
        }

        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only key-down events are passed on. A missing callback, or one that returns
                // false, leaves the key to default navigation.
                onCategoryKey?.invoke(keyCode) == true
            } else {
                false
            }
        }

        holder.itemView.setOnClickListener {
            // Uses the category captured at bind time.
            onCategoryClick(category)
            if (refocusItemAfterClick) {
                // Devolver el foco al elemento después del click.
                holder.itemView.postDelayed({
                    holder.itemView.requestFocus()
                }, 180L)
            }
        }
    }

    override fun getItemCount() = categories.size

    fun refreshSelection(previousCategoryId: String, currentCategoryId: String) {
        // indexOfFirst gives -1 when no row has that id. With duplicate ids, only the first match
        // is refreshed.
        val previousIndex = categories.indexOfFirst { it.categoryId == previousCategoryId }
        val currentIndex = categories.indexOfFirst { it.categoryId == currentCategoryId }
        if (previousIndex >= 0) notifyItemChanged(previousIndex)
        // Reselecting the same category refreshes that row once, not twice.
        if (currentIndex >= 0 && currentIndex != previousIndex) notifyItemChanged(currentIndex)
    }

    private companion object {
        val SELECTED_BLUE = Color.parseColor("#3B82F6")

        /**
         * The result is truncated: 18 dp at density 1.5 gives 27 px.
         */
        fun dp(value: Int, view: View): Int =
            (value * view.resources.displayMetrics.density).toInt()
    }
}
