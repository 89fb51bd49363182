/*
 * Shows driver offers, held as JSON objects, in a RecyclerView list with accept and reject buttons
 * on each row. setItems replaces and sorts the list, and onBindViewHolder formats one offer into
 * the row's views. Button taps hand the bound offer to the Listener.
 */
package com.pribevex.todrive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.Holder> {

    public interface Listener {
        void onAccept(JSONObject offer);
        void onReject(JSONObject offer);
    }

    /**
     * Holds the adapter's own list; setItems copies the references from the caller's list into it.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final Listener listener;

    public OfferAdapter(Listener listener) { this.listener = listener; }

    public void setItems(List<JSONObject> next) {
        items.clear();
        if (next != null) items.addAll(next);
        // Nearest pickup first (unknown ETA last), then highest rating.
        items.sort(Comparator.comparingInt((JSONObject offer) -> {
            int eta = offer.optInt("eta_to_pickup_s", 0);
            return eta > 0 ? eta : Integer.MAX_VALUE;
        }).thenComparing((a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0))));
        // The whole list may be replaced and reordered, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        JSONObject offer = items.get(position);
        holder.name.setText(offer.optString("full_name", "سائق ToDrive"));
        double rating = offer.optDouble("rating", 5);
        int trips = offer.optInt("completed_trips", 0);
        int etaSeconds = offer.optInt("eta_to_pickup_s", 0);
        int distanceMetres = offer.optInt("distance_to_pickup_m", 0);
        String car = (offer.optString("make", "") + " " + offer.optString("model", "")).trim();
        String color = offer.optString("color", "");
        String plate = offer.optString("plate_number", "");
        // Minutes are rounded with a floor of 1: 90 s gives 2 and 20 s gives 1. A zero ETA leaves
        // this part out.
        String eta = etaSeconds > 0 ? " · " + Math.max(1, Math.round(etaSeconds / 60f)) + " د للوصول" : "";
        // Locale.US keeps a dot as the decimal mark, so 2350 m shows as 2.4.
        String distance = distanceMetres > 0 ? " · " + String.format(Locale.US, "%.1f كم", distanceMetres / 1000.0) : "";
        String details = car.isEmpty() ? "" : " · " + car;
        if (!color.isEmpty()) details += " " + color;
        if (!plate.isEmpty()) details += " · " + plate;
        holder.meta.setText("★ " + String.format(Locale.US, "%.1f", rating) + " · " + trips + " رحلة" + eta + distance + details);
        // The fare is rounded to a whole number, so 47.6 shows as 48.
        holder.fare.setText(String.format(Locale.US, "%.0f ج", offer.optDouble("fare_egp", 0)));
        String message = offer.optString("message", "");
        holder.message.setText(message.isEmpty() ? "متاح للرحلة الآن" : message);
        // Listeners are set again on every bind because holders are recycled, so each tap reports
        // the offer now shown in that row. With a null listener the buttons do nothing.
        holder.accept.setOnClickListener(v -> { if (listener != null) listener.onAccept(offer); });
        holder.reject.setOnClickListener(v -> { if (listener != null) listener.onReject(offer); });
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Looks up the row's six views once, when the row is inflated, so binding needs no view
     * lookups.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name, meta, fare, message;
        final Button accept, reject;
        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.driverName);
            meta = view.findViewById(R.id.driverMeta);
            fare = view.findViewById(R.id.offerFare);
            message = view.findViewById(R.id.offerMessage);
            accept = view.findViewById(R.id.acceptOfferBtn);
            reject = view.findViewById(R.id.rejectOfferBtn);
        }
    }
}
