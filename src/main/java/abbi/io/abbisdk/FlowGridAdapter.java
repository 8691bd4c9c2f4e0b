/*
 * Feeds a FlowGrid to a RecyclerView as one item per cell, read row by row: each position maps to
 * a column and row of the grid's cells, and the cell's class picks whether a step view or a
 * connector view is created and bound. Both view kinds get the same click listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class FlowGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private FlowGrid grid;
    private Context context;
    private CampaignStepView.OnStepClickListener listener;
    private boolean showLabels;

    public FlowGridAdapter(Context context, FlowGrid grid, CampaignStepView.OnStepClickListener listener, boolean showLabels) {
        this.context = context;
        this.grid = grid;
        this.listener = listener;
        this.showLabels = showLabels;
    }

    @Override
    public int getItemCount() {
        return grid != null ? grid.getCellCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        int columns = grid.getColumns();
        // Position to cell: x is position % columns and y is position / columns, so with 4 columns
        // position 9 is cell [1][2]. Type 0 means a step, 1 a connector or blank, and a null cell
        // falls back to 0.
        Alignment o = grid.getCells() != null ? grid.getCells()[position % columns][position / columns] : null;
        int type = 0;
        if(o != null) {
            if(o instanceof CampaignStep) {
                type = 0;
            } else if(o instanceof TaggedAlignment) {
                type = 1;
            }
        }

        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(grid != null) {
            int columns = grid.getColumns();
            Alignment o = grid.getCells() != null ? grid.getCells()[position % columns][position / columns] : null;
            if(o != null) {
                // A cell is bound only when its class matches the holder's kind; otherwise the
                // holder keeps what it showed before.
                if(o instanceof CampaignStep && holder instanceof NodeViewHolder) {
                    CampaignStep step = (CampaignStep) o;
                    ((NodeViewHolder) holder).getNodeView().setObject(step);
                } else if(o instanceof TaggedAlignment && holder instanceof ConnectorViewHolder) {
                    ((ConnectorViewHolder) holder).getConnectorView().setCurrentObject((TaggedAlignment) o);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new NodeViewHolder(new CampaignStepView(context, listener, showLabels));
            case 1:
                return new ConnectorViewHolder(new ConnectorView(context, listener));
                // Unknown view types get a step view, the same as type 0.
                default: return new NodeViewHolder(new CampaignStepView(context, listener, showLabels));
        }

    }
    public static class NodeViewHolder extends RecyclerView.ViewHolder {
        private CampaignStepView nodeView;
        NodeViewHolder(CampaignStepView itemView) {
            super(itemView);
            nodeView = itemView;
        }
        CampaignStepView getNodeView() {
            return nodeView;
        }
    }

    public static class ConnectorViewHolder extends RecyclerView.ViewHolder {
        private ConnectorView connectorView;
        ConnectorViewHolder(ConnectorView itemView) {
            super(itemView);
            connectorView = itemView;
        }
        ConnectorView getConnectorView() {
            return connectorView;
        }
    }

}
