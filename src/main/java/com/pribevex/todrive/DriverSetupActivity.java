/*
 * Lets a driver finish onboarding: vehicle details, four document types, then a request for
 * review. On creation it restores any picked files, resolves the driver id (bootstrapping a demo
 * driver if needed) and loads the server's onboarding state into the fields and document buttons.
 * Each document button opens the system picker, and the returned URI is kept under that document
 * type. Submitting checks make, model and plate, saves the profile, uploads the picked files one
 * after another, then posts the review request and reloads. Demo sessions add user_id to the query
 * or body; real sessions rely on the account.
 */
package com.pribevex.todrive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** إكمال ملف السائق: المستندات، بيانات السيارة، ثم إرسال المراجعة. */
public class DriverSetupActivity extends AppCompatActivity {
    /**
     * Request code that ties picker results back to this screen in onActivityResult.
     */
    private static final int PICK_DOC = 601;
    private ApiClient api;
    private SessionManager session;
    /**
     * Empty until resolveDriver sets it; load, the uploads and the submit all depend on it.
     */
    private String driverId = "";
    private EditText area, make, model, year, color, plate, seats;
    private TextView state, status;
    /**
     * LinkedHashMap keeps pick order for uploads; picking the same type again replaces its URI but
     * keeps its place.
     */
    private final Map<String, Uri> selected = new LinkedHashMap<>();
    /**
     * Set just before the picker opens, so onActivityResult knows which document slot the returned
     * file belongs to.
     */
    private String pendingType = "";
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_driver_setup); UiInsets.apply(this);
        api = new ApiClient(this); session = new SessionManager(this);
        area=findViewById(R.id.setupArea); make=findViewById(R.id.setupMake);
        model=findViewById(R.id.setupModel); year=findViewById(R.id.setupYear);
        color=findViewById(R.id.setupColor); plate=findViewById(R.id.setupPlate);
        seats=findViewById(R.id.setupSeats); state=findViewById(R.id.verificationState); status=findViewById(R.id.setupStatus);
        findViewById(R.id.setupBack).setOnClickListener(v->finish());
        bindDoc(R.id.docProfile,"profile_photo"); bindDoc(R.id.docId,"national_id_front");
        bindDoc(R.id.docDriverLicense,"driver_license"); bindDoc(R.id.docVehicleLicense,"vehicle_license");
        findViewById(R.id.submitVerification).setOnClickListener(v->saveAndSubmit());
        // The picker's type and the chosen files outlive a recreation while the picker is open.
        if(b!=null){ pendingType=b.getString("pendingType",""); ArrayList<String> types=b.getStringArrayList("selectedTypes"); ArrayList<Uri> uris=b.getParcelableArrayList("selectedUris"); for(int i=0;types!=null&&i<types.size();i++){ selected.put(types.get(i),uris.get(i)); buttonFor(types.get(i)).setText(label(types.get(i))+" ✓ جاهز للرفع"); } }
        resolveDriver();
    }
    /**
     * Types and URIs are saved as parallel lists from the same map, so index i of one pairs with
     * index i of the other on restore.
     */
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); out.putString("pendingType",pendingType); out.putStringArrayList("selectedTypes",new ArrayList<>(selected.keySet())); out.putParcelableArrayList("selectedUris",new ArrayList<>(selected.values())); }
    private void resolveDriver(){
        // A demo session without a stored driver id bootstraps one, saves both demo ids, and only
        // then loads, so load never runs with an empty id.
        if(session.demo()){ driverId=session.driverId(); if(driverId.isEmpty()) api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback(){
            @Override public void ok(JSONObject response){ driverId=response.optString("driverId"); session.setDemoIds(response.optString("riderId"), driverId); load(); }
            @Override public void fail(String message,int code){ status.setText("تعذر تحميل بيانات السائق"); }
        }); else load(); return; }
        // A real session without a user id cannot onboard, so the screen closes.
        driverId = session.userId(); if(driverId.isEmpty()){ finish(); return; } load();
    }
    private void bindDoc(int id, String type){ findViewById(id).setOnClickListener(v->{pendingType=type; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*"); i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp","application/pdf"}); startActivityForResult(i, PICK_DOC); }); }
    /**
     * Takes persistable read access so the URI can still be read at upload time, even after
     * recreation; a cancelled pick leaves the earlier selection as it was.
     */
    @Override protected void onActivityResult(int rc,int res,Intent d){ super.onActivityResult(rc,res,d); if(rc==PICK_DOC && res==RESULT_OK && d!=null&&d.getData()!=null){ Uri u=d.getData(); try{getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} selected.put(pendingType,u); buttonFor(pendingType).setText(label(pendingType)+" ✓ جاهز للرفع"); status.setText("تم اختيار الملف"); } }
    /**
     * Any type other than the first three maps to the vehicle-license button.
     */
    private MaterialButton buttonFor(String t){ return findViewById("profile_photo".equals(t)?R.id.docProfile:"national_id_front".equals(t)?R.id.docId:"driver_license".equals(t)?R.id.docDriverLicense:R.id.docVehicleLicense); }
    private String label(String t){ return "profile_photo".equals(t)?"📷 صورة شخصية":"national_id_front".equals(t)?"🪪 الهوية":"driver_license".equals(t)?"📄 رخصة القيادة":"🚘 رخصة السيارة"; }
    private String query(){ return session.demo()?"?user_id="+Uri.encode(driverId):""; }
    /**
     * Unknown verification states show the prompt to complete data; model_year is filled only when
     * not JSON null, seats default to 4, and only the four known document types are marked
     * uploaded.
     */
    private void load(){ api.get("/api/v1/driver/onboarding"+query(), new ApiClient.Callback(){ @Override public void ok(JSONObject r){ JSONObject p=r.optJSONObject("profile"); JSONObject v=r.optJSONObject("vehicle"); if(p!=null){ area.setText(p.optString("service_area","")); String s=p.optString("verification_state","not_submitted"); state.setText("approved".equals(s)?"تم اعتماد حسابك ✓":"pending".equals(s)?"الملف قيد المراجعة":"rejected".equals(s)?"تم رفض الملف — عدّل وأعد الإرسال":"أكمل البيانات والمستندات"); } if(v!=null){ make.setText(v.optString("make","")); model.setText(v.optString("model","")); if(!v.isNull("model_year")) year.setText(String.valueOf(v.optInt("model_year"))); color.setText(v.optString("color","")); plate.setText(v.optString("plate_number","")); seats.setText(String.valueOf(v.optInt("seat_count",4))); } JSONArray docs=r.optJSONArray("documents"); if(docs!=null) for(int i=0;i<docs.length();i++){ JSONObject d=docs.optJSONObject(i); if(d!=null){ String t=d.optString("document_type"); if(t.equals("profile_photo")||t.equals("national_id_front")||t.equals("driver_license")||t.equals("vehicle_license")) buttonFor(t).setText(label(t)+" ✓ مرفوع"); } } } @Override public void fail(String message,int code){ status.setText("تعذر تحميل حالة التوثيق"); } }); }
    /**
     * Year falls back to 0 and seats to 4, then to at least 1, so "0" seats is sent as 1; uploads
     * start only after the profile is saved.
     */
    private void saveAndSubmit(){ if(make.getText().toString().trim().isEmpty()||model.getText().toString().trim().isEmpty()||plate.getText().toString().trim().isEmpty()){status.setText("اكتب بيانات السيارة الأساسية"); return;} JSONObject v=new JSONObject(); JSONObject b=new JSONObject(); try{v.put("make",make.getText().toString().trim());v.put("model",model.getText().toString().trim());v.put("model_year",num(year,0));v.put("color",color.getText().toString().trim());v.put("plate_number",plate.getText().toString().trim());v.put("seat_count",Math.max(1,num(seats,4))); if(session.demo())b.put("user_id",driverId); b.put("service_area",area.getText().toString().trim()); b.put("vehicle",v);}catch(Exception ignored){} status.setText("جارٍ حفظ البيانات…"); api.post("/api/v1/driver/profile",b,new ApiClient.Callback(){ @Override public void ok(JSONObject r){ uploadSelected(new ArrayList<>(selected.entrySet()),0); } @Override public void fail(String message,int code){ status.setText("تعذر حفظ بيانات السيارة: "+message); }}); }
    /**
     * Each upload starts from the previous one's success callback; a failure stops the chain
     * before submit, and since selected is still full, the next tap re-uploads every picked file.
     */
    private void uploadSelected(ArrayList<Map.Entry<String,Uri>> list,int index){ if(index>=list.size()){ submitReview(); return;} Map.Entry<String,Uri> e=list.get(index); status.setText("جارٍ رفع "+label(e.getKey())+"…"); api.uploadDocument(this,"/api/v1/driver/documents",e.getValue(),e.getKey(),session.demo()?driverId:"",new ApiClient.Callback(){@Override public void ok(JSONObject r){uploadSelected(list,index+1);}@Override public void fail(String message,int code){status.setText("تعذر رفع "+label(e.getKey())+": "+message);}});}
    /**
     * Selections are cleared only after the review request succeeds, then load replaces the ready
     * labels with the server's uploaded state.
     */
    private void submitReview(){ JSONObject b=new JSONObject(); try{ if(session.demo()) b.put("user_id",driverId); }catch(Exception ignored){} status.setText("جارٍ إرسال الملف للمراجعة…"); api.post("/api/v1/driver/submit",b,new ApiClient.Callback(){ @Override public void ok(JSONObject r){ selected.clear(); state.setText("الملف قيد المراجعة"); status.setText("تم إرسال بياناتك للإدارة بنجاح"); load(); } @Override public void fail(String message,int code){ status.setText("ناقص مستند أو بيانات مطلوبة: "+message); }}); }
    /**
     * Blank or non-numeric input returns the given default.
     */
    private int num(EditText e,int d){try{return Integer.parseInt(e.getText().toString().trim());}catch(Exception x){return d;}}
}
