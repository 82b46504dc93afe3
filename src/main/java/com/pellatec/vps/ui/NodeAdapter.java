/*
 * Backs the main screen's node list. The adapter holds its own list, which replaceNodes swaps out
 * whole and updateLatency patches one node at a time with a copy from withLatencyMs. The selected
 * id is kept apart from the list and is compared by id on every row draw, so the check mark and
 * brand colour follow the id rather than a position.
 */
package com.pellatec.vps.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellatec.vps.R;
import com.pellatec.vps.data.VpnNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Node rows for the main screen: name, location and latency, with the selected node marked. Keeps
 * its own copy of the list; the selection falls back to the first node whenever it is missing.
 */
public class NodeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<VpnNode> nodes = new ArrayList<>();
    /**
     * An empty string means nothing is selected; replaceNodes sets it when the new list is empty.
     */
    private String selectedNodeId = "";

    public NodeAdapter(Context context, List<VpnNode> nodes) {
        inflater = LayoutInflater.from(context);
        replaceNodes(nodes);
    }

    public void replaceNodes(List<VpnNode> nextNodes) {
        // Copying into the adapter's own list means later changes to the caller's list are not
        // seen until replaceNodes runs again.
        nodes.clear();
        nodes.addAll(nextNodes);
        // The old selection survives a refresh while some node still has that id: with 'b'
        // selected, loading [a, b, c] keeps 'b', but loading [a, c] moves the selection to 'a'.
        if (indexOf(selectedNodeId) < 0) {
            selectedNodeId = nodes.isEmpty() ? "" : nodes.get(0).getId();
        }
        notifyDataSetChanged();
    }

    public void updateLatency(String nodeId, int latencyMs) {
        int index = indexOf(nodeId);
        // An id not in the list is ignored without a redraw, so a latency result for a node
        // dropped by a refresh does nothing.
        if (index >= 0) {
            nodes.set(index, nodes.get(index).withLatencyMs(latencyMs));
            notifyDataSetChanged();
        }
    }

    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    public void setSelectedNodeId(String nodeId) {
        // The id is not checked against the list; an unknown id leaves no row marked until a later
        // replaceNodes resets it.
        selectedNodeId = nodeId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public VpnNode getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old content, so every field below is set on each call, the text
        // colour included, or a row's selection styling would carry over.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_node, parent, false);
        VpnNode node = getItem(position);
        boolean selected = node.getId().equals(selectedNodeId);
        TextView nameText = view.findViewById(R.id.nameText);
        nameText.setText((selected ? "✓ " : "") + node.getName());
        nameText.setTextColor(view.getResources().getColor(selected ? R.color.brand : R.color.text_primary));
        ((TextView) view.findViewById(R.id.metaText)).setText(node.getDisplayLocation());
        ((TextView) view.findViewById(R.id.detailText)).setText(latencyText(node.getLatencyMs()));
        return view;
    }

    /**
     * -1 means not measured yet (a probe is running), any other negative value a failed probe.
     */
    private String latencyText(int latencyMs) {
        // Worked values: -1 shows the measuring text, -2 or anything lower shows the failure text,
        // and 0 or more shows as "<n> ms".
        if (latencyMs == -1) {
            return "测速中...";
        }
        return latencyMs < 0 ? "连接失败" : latencyMs + " ms";
    }

    /**
     * Linear search by id that returns the first match, so duplicate ids resolve to the earliest
     * node.
     */
    private int indexOf(String nodeId) {
        for (int index = 0; index < nodes.size(); index++) {
            if (nodes.get(index).getId().equals(nodeId)) {
                return index;
            }
        }
        return -1;
    }
}
