/*
 * Lists the evaluations that are still open on the device as rows, and opens the chosen one when
 * its row is tapped. The constructor fills the list at once through rebuildList, which can be
 * called again to reload from the database. getView fills each row from the evaluation's config
 * JSON and stores the EvaluationStatus in the row's tag. The click listener set up in buildNewView
 * reads that tag back and starts TakeEvalActivity with the record's cache_id.
 */
package com.bravivik.presto.insta;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivik.presto.pcl.DateUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class EvaluationStatusAdapter extends ArrayAdapter<EvaluationStatus> {

    /**
     * The layout inflated for every new row; it holds the same layout id that is passed to the
     * superclass.
     */
    private int layoutID;

    public EvaluationStatusAdapter(Activity act){
        super(act, R.layout.evaluation_status_row);
        layoutID = R.layout.evaluation_status_row;
        rebuildList();
    }

    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = buildNewView();
        }

        EvaluationStatus s = getItem(position);
        // The tag is set on every bind, not only on new views, because a recycled row must point
        // at its current item when the click handler reads it.
        convertView.setTag(s);
        try {
            JSONObject eval = s.getEvaluationConfigJSON(false);
            // The header falls back to survey_name when no pin_header_field is named or the named
            // field is absent.
            if(!eval.has("pin_header_field") ||  eval.optString(eval.getString("pin_header_field"), null) == null ){
                ((TextView)convertView.findViewById(R.id.survey_name)).setText(eval.getString("survey_name"));
            } else {
                ((TextView)convertView.findViewById(R.id.survey_name)).setText(eval.getString(eval.getString("pin_header_field")));
            }
            ((TextView)convertView.findViewById(R.id.company_name)).setText(eval.getString("company_name"));
            ((TextView)convertView.findViewById(R.id.target_name)).setText(eval.getString("target_name"));
            ((TextView)convertView.findViewById(R.id.created)).setText(DateUtils.convertDBTimestampToLocalTime(s.get("created")));
            String routeOrderText;
            if(s.getRouteOrder() == null ){
                ((TextView)convertView.findViewById(R.id.route_order)).setVisibility(TextView.INVISIBLE);
            } else {
                // A whole-number route order is shown without decimals, so 3.0 becomes " 3", while
                // 2.5 stays " 2.5".
                if ( Math.floor(s.getRouteOrder()) == s.getRouteOrder() ) {
                    routeOrderText=" " + s.getRouteOrder().intValue();
                } else {
                    routeOrderText=" " + s.getRouteOrder();
                }
                ((TextView)convertView.findViewById(R.id.route_order)).setText(getContext().getText(R.string.route_order) + routeOrderText);
                ((TextView)convertView.findViewById(R.id.route_order)).setVisibility(TextView.VISIBLE);
            }

            // Only the status "completable" gets its own icon, and every other status uses the
            // incomplete icon.
            int icon = 0;
            if(s.get("status").equals("completable")){
                icon = R.drawable.status_completable;
            } else {
                icon = R.drawable.status_incomplete;
            }
            ((ImageView)convertView.findViewById(R.id.eval_status_icon)).setImageResource(icon);

        } catch (Exception e){
            // The row is still returned after a failure, so any field not reached keeps whatever a
            // recycled view showed before.
            Log.d("PrestoTag.Insta", "could not populate view row", e);
        }
        return convertView;
    }

    private View buildNewView(){
        View retval = ((Activity)getContext()).getLayoutInflater().inflate(layoutID, null);

        retval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the status most recently bound to this row in getView.
                EvaluationStatus es =(EvaluationStatus) view.getTag();
                Intent intent = new Intent(getContext(), TakeEvalActivity.class);
                intent.putExtra(TakeEvalActivity.EVALUATION_STATUS_ID, es.get("cache_id"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ((Activity)getContext()).startActivity(intent);
            }
        });

        return retval;
    }

    public void rebuildList(){
        EvaluationStatus[] statuses = EvaluationStatusFactory.getIncompleteEvals(getContext());
        // The array is sorted before adding, so the adapter order follows the comparator rather
        // than the query's created order.
        Arrays.sort(statuses, new RouteOrderComparator());
        // Clearing first lets rebuildList be called repeatedly without duplicating rows.
        clear();

        for(int i = 0 ; i < statuses.length; i++){
            add(statuses[i]);
        }

    }

}
