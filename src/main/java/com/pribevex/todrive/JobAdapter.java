/*
 * Lists job offers in a RecyclerView, one row per JSONObject of job fields. The adapter keeps its
 * own list, which setItems replaces. getItemAt and removeAt check that a position is in range, and
 * tapping a row passes the bound JSONObject to the Listener. onBindViewHolder turns the raw fields
 * into labels, US-formatted numbers and a compact meta line. The static serviceDetailsText builds
 * a separate extras line for each service kind and is not called by onBindViewHolder.
 */
package com.pribevex.todrive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobAdapter extends RecyclerView.Adapter<JobAdapter.Holder> {
    public interface Listener { void onSelect(JSONObject job); }
    /**
     * setItems copies the entries into this list, so later changes to the caller's list don't
     * affect the rows, though the JSONObjects themselves are shared.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private final Listener listener;

    public JobAdapter(Listener listener) { this.listener = listener; }

    /**
     * A null argument simply empties the list. notifyDataSetChanged rebinds every row because no
     * per-item diff is computed.
     */
    public void setItems(List<JSONObject> next) { items.clear(); if (next != null) items.addAll(next); notifyDataSetChanged(); }
    /**
     * Out-of-range positions return null rather than throwing, so callers must check the result.
     */
    public JSONObject getItemAt(int position) { return position >= 0 && position < items.size() ? items.get(position) : null; }
    /**
     * Only the removed row is animated. Later rows shift down by one position, so positions held
     * by callers become stale.
     */
    public void removeAt(int position) { if (position >= 0 && position < items.size()) { items.remove(position); notifyItemRemoved(position); } }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        JSONObject job = items.get(position);
        String kind = job.optString("service_kind", "city");
        // A missing kind defaults to "city". Any kind other than city, intercity or courier gets
        // the final label.
        String serviceLabel = "city".equals(kind) ? "مدينة" : "intercity".equals(kind) ? "سفر" : "courier".equals(kind) ? "توصيل" : "شحن";
        String rideClass = job.optString("ride_class", "economy");
        String rideLabel = "comfort".equals(rideClass) ? "Comfort" : "xl".equals(rideClass) ? "XL" : "pet".equals(rideClass) ? "Pet" : "اقتصادي";
        // The ride class is appended only for city jobs. Other kinds show the service label alone.
        holder.service.setText("city".equals(kind) ? serviceLabel + " · " + rideLabel : serviceLabel);
        // The fare is rounded to whole pounds, so 87.6 shows as "88 EGP". A missing offer shows 0.
        holder.fare.setText(String.format(Locale.US, "%.0f EGP", job.optDouble("rider_offer_egp", 0)));
        holder.rider.setText(job.optString("rider_name", "راكب ToDrive") + " · ★ " + String.format(Locale.US, "%.1f", job.optDouble("rider_rating", 5.0)));
        holder.from.setText("A  " + job.optString("pickup_address", "—"));
        holder.to.setText("B  " + job.optString("dropoff_address", "—"));
        // Distances arrive in meters, so driver_to_pickup_m 2340 becomes 2.34 and displays as
        // "~2.3".
        double pickupKm = job.optDouble("driver_to_pickup_m", 0) / 1000d;
        double tripKm = job.optDouble("route_distance_m", 0) / 1000d;
        // Duration arrives in seconds and is rounded to minutes with a floor of 1. For example, 89
        // s gives 1, 150 s gives round(2.5)=3, and a missing value shows 1 instead of 0.
        long tripMinutes = Math.max(1, Math.round(job.optDouble("route_duration_s", 0) / 60d));
        holder.distance.setText(String.format(Locale.US, "~%.1f كم", pickupKm));

        // ── Compact meta line: EGP/km · km · minutes · passengers · stops · payment ──
        int passengers = job.optInt("passenger_count", 1);
        JSONArray stopsArr = job.optJSONArray("stops");
        int stopsCount = stopsArr != null ? stopsArr.length() : 0;
        String payment = job.optString("payment_method", "cash");
        String paymentLabel = "wallet".equals(payment) ? "محفظة" : "card".equals(payment) ? "بطاقة" : "نقدي";
        StringBuilder meta = new StringBuilder();
        // The per-km price is computed only for trips over 0.05 km; for example, 120 EGP over 8 km
        // gives 15.0. Shorter or missing distances show the raw offer instead, which avoids
        // dividing by zero.
        double perKm = tripKm > 0.05 ? job.optDouble("rider_offer_egp", 0) / tripKm : job.optDouble("rider_offer_egp", 0);
        meta.append(String.format(Locale.US, "%.1f ج/كم · %.1f كم · %d دقيقة", perKm, tripKm, tripMinutes));
        // The passenger count picks the singular suffix only when it equals 1. A missing count
        // defaults to 1.
        meta.append(" · ").append(passengers).append(passengers == 1 ? " راكب" : " ركاب");
        // The stops segment is left out when the stops array is missing or empty.
        if (stopsCount > 0) {
            meta.append(" · ").append(stopsCount).append(stopsCount == 1 ? " محطة" : " محطات");
        }
        meta.append(" · ").append(paymentLabel);
        holder.details.setText(meta.toString());

        // The lambda captures this bind's JSONObject, so the listener receives exactly the job
        // shown. A null listener makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onSelect(job);
        });
    }

    @Override public int getItemCount() { return items.size(); }

        /*
         * Build a compact details line from the service_details JSON.
         * Returns an empty string for unknown service kinds or missing data.
         */
        public static String serviceDetailsText(JSONObject job) {
                // Returns "" for a null job, missing service_details, or an unrecognized kind. A
                // missing kind defaults to "" and so also falls through to "".
                if (job == null) return "";
                String kind = job.optString("service_kind", "");
                JSONObject details = job.optJSONObject("service_details");
                if (details == null) return "";
                if ("city".equals(kind)) {
                        int luggage = details.optInt("luggage_count", 0);
                        boolean child = details.optBoolean("child_seat", false);
                        // City jobs with no luggage and no child seat produce nothing. The
                        // separator appears only when both parts are present.
                        if (luggage == 0 && !child) return "";
                        StringBuilder sb = new StringBuilder("⚙ ");
                        if (luggage > 0) sb.append(luggage).append(" شنط");
                        if (luggage > 0 && child) sb.append(" · ");
                        if (child) sb.append("كرسي طفل");
                        return sb.toString();
                }
                // Intercity always produces text, even with 0 luggage, and always states one-way
                // or round trip.
                if ("intercity".equals(kind)) {
                        int luggage = details.optInt("luggage_count", 0);
                        boolean round = details.optBoolean("round_trip", false);
                        StringBuilder sb = new StringBuilder("🧳 ").append(luggage).append(" شنط");
                        sb.append(round ? " · ذهاب وعودة" : " · ذهاب فقط");
                        return sb.toString();
                }
                if ("courier".equals(kind)) {
                        String pkg = details.optString("package_type", "small");
                        String pkgLabel;
                        // Any unlisted package type, including the "small" default, gets the
                        // small-parcel label.
                        switch (pkg) {
                                case "documents": pkgLabel = "مستندات"; break;
                                case "food":      pkgLabel = "طعام"; break;
                                case "medium":    pkgLabel = "طرد متوسط"; break;
                                case "fragile":   pkgLabel = "قابل للكسر"; break;
                                default:          pkgLabel = "طرد صغير";
                        }
                        // Weight defaults to 1.0 kg and is shown with one decimal.
                        double weight = details.optDouble("weight_kg", 1.0);
                        return "📦 " + pkgLabel + " · " + String.format(Locale.US, "%.1f كجم", weight);
                }
                if ("freight".equals(kind)) {
                        String vtype = details.optString("vehicle_type", "pickup");
                        String vLabel;
                        switch (vtype) {
                                case "van":         vLabel = "فان"; break;
                                case "box":         vLabel = "صندوق"; break;
                                case "small_truck": vLabel = "نقل صغير"; break;
                                case "large_truck": vLabel = "نقل كبير"; break;
                                default:            vLabel = "بيك أب";
                        }
                        String cargoType = details.optString("cargo_type", "حمولة");
                        // Weight is read with optInt, so a value such as 150.7 shows as 150. A
                        // missing weight shows 100.
                        int weight = details.optInt("weight_kg", 100);
                        return "🚚 " + cargoType + " · " + vLabel + " · " + weight + " كجم";
                }
                return "";
        }

        static final class Holder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once when the holder is created, so binding a row does not repeat
         * findViewById.
         */
        final TextView service, fare, rider, from, to, distance, details;
        Holder(@NonNull View itemView) {
            super(itemView);
            service = itemView.findViewById(R.id.jobService);
            distance = itemView.findViewById(R.id.jobDistance);
            fare = itemView.findViewById(R.id.jobFare);
            rider = itemView.findViewById(R.id.jobRider);
            from = itemView.findViewById(R.id.jobFrom);
            to = itemView.findViewById(R.id.jobTo);
            details = itemView.findViewById(R.id.jobDetails);
        }
    }
}
