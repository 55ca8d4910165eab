/*
 * Binds LocalMedia items to grid cells. An item with no compressed path becomes the add-image
 * cell, and any other item shows its compressed image with a delete icon.
 */
package com.teldelin.handheldmachine

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.entity.LocalMedia

class GridImageAdapter :
    BaseQuickAdapter<LocalMedia, BaseViewHolder>(R.layout.item_filter_image) {

    override fun convert(holder: BaseViewHolder, item: LocalMedia) {
        // A null compressPath marks the add cell. It shows the placeholder icon, hides the delete
        // icon, and keeps the image view enabled for taps.
        if (item.compressPath == null) {
            holder.setImageResource(R.id.fiv, R.mipmap.add_img)
            holder.setVisible(R.id.iv_del, false)
            holder.setEnabled(R.id.fiv, true)
        } else {
            holder.setVisible(R.id.iv_del, true)
            Glide.with(context)
                .load(item.compressPath)
                .centerCrop()
                .placeholder(R.color.color_f6)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.getView<ImageView>(R.id.fiv))
            // Filled cells disable the image view, while the add cell keeps it enabled.
            holder.setEnabled(R.id.fiv, false)
        }
    }
}
