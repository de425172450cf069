/*
 * Renders Engine.Row snapshots as list items. submit swaps in the whole list, and stable ids taken
 * from each row's hash let RecyclerView match items across updates. VH.bind turns a row into name,
 * progress bar, state line and stats line using Format. A tap on the item or on its menu button
 * calls onMenu with the menu button as the anchor view.
 */
package tech.ellavan.torrent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TorrentAdapter(
    private val onMenu: (View, Engine.Row) -> Unit,
) : RecyclerView.Adapter<TorrentAdapter.VH>() {

    private var rows: List<Engine.Row> = emptyList()

    init {
        // Stable ids let RecyclerView keep each item tied to its torrent hash across rebinds, via
        // getItemId.
        setHasStableIds(true)
    }

    fun submit(next: List<Engine.Row>) {
        // Any change in size triggers a full refresh. An equal size is treated as the same rows in
        // place, so 3 rows followed by 3 rows just rebinds positions 0–2, with no insert or remove
        // animations.
        val sizeChanged = next.size != rows.size
        rows = next
        if (sizeChanged) notifyDataSetChanged() else notifyItemRangeChanged(0, rows.size)
    }

    /**
     * Ids come from the hash string's hashCode widened to Long, so a torrent keeps the same id
     * across submits.
     */
    override fun getItemId(position: Int): Long = rows[position].hash.hashCode().toLong()
    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_torrent, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(rows[position], onMenu)

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val name: TextView = v.findViewById(R.id.name)
        private val state: TextView = v.findViewById(R.id.state)
        private val bar: ProgressBar = v.findViewById(R.id.bar)
        private val stats: TextView = v.findViewById(R.id.stats)
        private val menu: ImageButton = v.findViewById(R.id.menu)

        fun bind(row: Engine.Row, onMenu: (View, Engine.Row) -> Unit) {
            name.text = row.name
            // Scales the progress fraction and clamps it, so 0.537 becomes 53 and 1.2 becomes 100.
            bar.progress = (row.progress * 100).toInt().coerceIn(0, 100)

            val size = row.total
            // When total is not positive, only the downloaded amount is shown.
            val sized = if (size > 0) "${Format.bytes(row.downloaded)} / ${Format.bytes(size)}"
            else Format.bytes(row.downloaded)
            val remaining = size - row.downloaded
            val eta = Format.eta(remaining, row.downloadRate)
            val order = if (row.sequential) " · in order" else ""
            state.text = "${row.state} · ${Format.percent(row.progress)} · $sized$order"

            val sb = StringBuilder()
            sb.append("↓ ").append(Format.rate(row.downloadRate))
            sb.append("   ↑ ").append(Format.rate(row.uploadRate))
            sb.append("   ").append(row.seeds).append("/").append(row.peers).append(" peers")
            // The ETA is appended only when Format.eta returns a value and the row is neither
            // finished nor paused.
            if (eta != null && !row.finished && !row.paused) sb.append("   ").append(eta).append(" left")
            // The ratio appears only for finished rows.
            if (row.finished) sb.append("   ratio ").append(Format.ratio(row.downloaded, row.uploaded))
            stats.text = sb.toString()

            // Listeners are reassigned on every bind so they capture the row currently shown.
            menu.setOnClickListener { onMenu(it, row) }
            // The whole item also passes the menu button as the anchor, so the menu opens at the
            // button wherever the row was tapped.
            itemView.setOnClickListener { onMenu(menu, row) }
        }
    }
}
