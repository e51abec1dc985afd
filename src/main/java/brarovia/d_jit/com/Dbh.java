/*
 * Keeps a local SQLite table of coordinate rows with text flags and syncs it with a remote server.
 * sync() starts a background task that turns unsent rows into an XML request and posts it as a
 * form field. The task parses the XML reply, inserts and updates rows from it, then marks the rows
 * it sent as notified. Progress goes out as broadcasts that use STATUS as both the action and the
 * extra key. The Context saved by the constructor is used for those broadcasts and to read the
 * device id, so each Dbh must be built with a live Context.
 */
package brarovia.d_jit.com;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Dbh extends SQLiteOpenHelper{
    /**
     * Receivers filter on this action and read the extra of the same name, which holds one of the
     * STATUS_* values below; a STATUS_NEW broadcast also carries a quantity string under the
     * STATUS_NEW key.
     */
    public static final String STATUS = "brarovia.d_jit.com.Dbh.STATUS";
    public static final String STATUS_NEW = "brarovia.d_jit.com.Dbh.Status.NEW";
    public static final String STATUS_ERROR = "brarovia.d_jit.com.Dbh.Status.ERROR";
    public static final String STATUS_SYN = "brarovia.d_jit.com.Dbh.Status.SYN";
    public static final String STATUS_GET = "brarovia.d_jit.com.Dbh.Status.GET";
    public static final String STATUS_END = "brarovia.d_jit.com.Dbh.Status.END";

    /**
     * Passed to SQLiteOpenHelper, but onUpgrade only logs, so raising this number never changes an
     * existing schema.
     */
    private static final int DB_VERSION = 2;
    private Context context;
    final String URL = "http://sync.example/ARS/Update";

    /**
     * Wraps a single status value in an intent, so every receiver registered for the STATUS action
     * gets it; the doInBackground path calls this from the worker thread.
     */
    private void broadcast(String status) {
        // Frame 0 of a freshly built exception's stack is the current method, so this logs
        // "Class::method" under the fixed tag; the same pattern recurs in the other methods.
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        Intent intent = new Intent();
        intent.setAction(STATUS);
        intent.putExtra(STATUS, status);
        context.sendBroadcast(intent);
    }
    Dbh(Context context, String dbname) {
        super(context, dbname, null, DB_VERSION);
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        this.context = context;
    }

    /**
     * Every call rewrites type2 to "c" on all rows of foo before returning, so a type2 value
     * stored from a sync reply holds only until the next call here.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        SQLiteDatabase db = super.getReadableDatabase();
        db.execSQL("update foo set type2 = \"c\"");
        return db;
    }

    /**
     * Returns the row count, since the integer primary key _id is never null; the aggregate always
     * yields exactly one row, and the seed row from onCreate is included.
     */
    public Long getCamsQty(SQLiteDatabase db) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        Cursor count = db.rawQuery("select count(_id) from foo", null);
        count.moveToFirst();
        Long result = count.getLong(0);
        count.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        // The four last columns have no declared type, so flags such as "t" and type values are
        // stored as given; sync compares type with a numeric cast for that reason.
        String sql = "create table foo(_id integer primary key, public_id integer, lat numeric, lon numeric, lat2 numeric, lon2 numeric," +
                "ignored, notified, type, type2)";
        /** type 1 = cam, type 2 = add cam*/
        db.execSQL(sql);
        // Seed row: zero coordinates, type 1, already ignored and notified, so neither the add nor
        // the ignore query picks it up, and on a fresh database the maxId sent is "0".
        ContentValues initialvalue = new ContentValues();
        initialvalue.put("public_id", 0);
        initialvalue.put("lat", 0);
        initialvalue.put("lon", 0);
        initialvalue.put("lat2", 0);
        initialvalue.put("lon2", 0);
        initialvalue.put("type", "1");
        initialvalue.put("ignored", "t");
        initialvalue.put("notified", "t");
        initialvalue.put("type2", "c");
        db.insert(ARService.DbTable, null, initialvalue);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
    }

    /**
     * An AsyncTask instance can run only once, so each call builds a new one; the call returns at
     * once and the database handle is used on the worker thread.
     */
    public void sync(SQLiteDatabase db) {
        Sync task = new Sync();
        task.execute(db);
    }

    private class Sync extends AsyncTask<SQLiteDatabase, Object, String> {
        @Override
        protected void onPreExecute() {
            Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                    new Exception().getStackTrace()[0].getMethodName());
        }

        @Override
        protected String doInBackground(SQLiteDatabase... params) {
            Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                    new Exception().getStackTrace()[0].getMethodName());
            SQLiteDatabase db = params[0];
            String msg = "";
            Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                    new Exception().getStackTrace()[0].getMethodName());
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);
            Cursor curAdd = null, curIgnore = null, curMaxId = null;
            try {
                // Request shape: an info root with a namespace and the device id, then one add
                // element per unsent row, one ignore element per unreported ignore, and one sync
                // element carrying maxId.
                XmlSerializer xml = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                xml.setOutput(writer);
                xml.startDocument("UTF-8", true);
                xml.startTag("", "info");
                xml.attribute("", "xmlns","http://sync.example/ARS");
                xml.attribute("", "id", Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID));
                // A null flag is counted as unset; the explicit "is null" checks are needed
                // because a null compared with != 't' yields null, and those rows would otherwise
                // be skipped.
                curAdd = db.rawQuery("select lat, lon, lat2, lon2, type2 from foo where (notified!='t' or notified is null) and (ignored!='t' or ignored is null) and cast(type as numeric) = 2", null);
                curAdd.moveToFirst();
                while(curAdd.isAfterLast() == false) {
                    xml.startTag("", "add");
                    xml.attribute("", "lat", String.valueOf(curAdd.getFloat(0)));
                    xml.attribute("", "lng", String.valueOf(curAdd.getFloat(1)));
                    xml.attribute("", "lat2", String.valueOf(curAdd.getFloat(2)));
                    xml.attribute("", "lng2", String.valueOf(curAdd.getFloat(3)));
                    xml.attribute("", "type", curAdd.getString(4));
                    xml.endTag("", "add");
                    curAdd.moveToNext();
                }
                // Column 0 (public_id) is sent to the server; column 1 (the local _id) is kept so
                // that the same rows can be marked notified after the reply.
                curIgnore = db.rawQuery("select public_id, _id from foo where (notified!='t' or notified is null) and ignored='t' and cast(type as numeric) = 1", null);
                curIgnore.moveToFirst();
                while(curIgnore.isAfterLast() == false) {
                    xml.startTag("", "ignore");
                    xml.attribute("", "_id", curIgnore.getString(0));
                    xml.endTag("", "ignore");
                    curIgnore.moveToNext();
                }
                // Tells the server the highest public_id already stored; casting to numeric makes
                // the comparison numeric, so "10" ranks above "9".
                curMaxId = db.rawQuery("select max(cast(public_id as numeric)) from foo", null);
                curMaxId.moveToFirst();
                xml.startTag("", "sync");
                xml.attribute("","maxId",curMaxId.getString(0));
                xml.endTag("", "sync");
                xml.endTag("", "info");
                // Only this cursor is closed here; curAdd and curIgnore stay open because they are
                // walked again after the reply to mark what was sent.
                curMaxId.close();
                xml.endDocument();
                String xmls = writer.toString();
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // The whole XML goes URL-encoded in a single form field named foo.
                nameValuePairs.add(new BasicNameValuePair("foo", xmls));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                broadcast(STATUS_SYN);
                HttpResponse response = httpclient.execute(httppost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // Sent once per line read, so a multi-line reply produces several GET
                    // broadcasts between SYN and END.
                    broadcast(STATUS_GET);
                    builder.append(line).append("\n");
                }
                Log.i("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", "XML size: " + builder.toString().length());
                Log.i("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", "XML: " + builder.toString());
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(builder.toString().getBytes());
                Document xdoc = docBuilder.parse(is);
                Element root = xdoc.getDocumentElement();
                // Only a root named sync is applied; any other root inserts nothing and marks
                // nothing notified, yet END is still broadcast.
                if(root.getNodeName().equals("sync")) {
                    if(root.hasChildNodes()) {
                        // Each add element becomes a new type 1 row whose public_id is the
                        // server's _id. A missing attribute throws, which jumps to the catch after
                        // any earlier rows were already inserted.
                        NodeList nl = root.getElementsByTagName("add");
                        int len = nl.getLength();
                        int i;
                        for(i=0; i<len; ++i) {

                            ContentValues row = new ContentValues();
                            row.put("lat", nl.item(i).getAttributes().getNamedItem("lat").getNodeValue());
                            row.put("lon", nl.item(i).getAttributes().getNamedItem("lng").getNodeValue());
                            row.put("lat2", nl.item(i).getAttributes().getNamedItem("lat2").getNodeValue());
                            row.put("lon2", nl.item(i).getAttributes().getNamedItem("lng2").getNodeValue());
                            row.put("public_id", nl.item(i).getAttributes().getNamedItem("_id").getNodeValue());
                            row.put("type2", nl.item(i).getAttributes().getNamedItem("type").getNodeValue());
                            row.put("type", 1);
                            db.insert(ARService.DbTable, null, row);
                        }

                        // Server-side ignores set both flags on the rows with that public_id, so
                        // those rows are never sent back in an ignore element.
                        nl = root.getElementsByTagName("ignore");
                        len = nl.getLength();
                        ContentValues cv = new ContentValues();
                        cv.put("ignored", "t");
                        cv.put("notified", "t");
                        for(i=0; i<len; ++i) {
                            db.update(ARService.DbTable, cv,"public_id=?", new String[] {
                                    nl.item(i).getAttributes().getNamedItem("_id").getNodeValue()
                            });
                        }

                        // Each new element produces its own STATUS_NEW broadcast carrying its qty
                        // attribute as a string.
                        nl = root.getElementsByTagName("new");
                        len = nl.getLength();
                        for(i=0; i<len; ++i) {
                            Intent intent = new Intent();
                            intent.setAction(STATUS);
                            intent.putExtra(STATUS, STATUS_NEW);
                            intent.putExtra(STATUS_NEW, nl.item(i).getAttributes().getNamedItem("qty").getNodeValue());
                            context.sendBroadcast(intent);
                        }
                    }

                    //notified succesfuly added and ignores
                    ContentValues cv = new ContentValues();
                    // Sent rows are found again by their coordinates rounded to 6 places, so
                    // 55.1234567 and 55.1234571 both match 55.123457; any row with those
                    // coordinates is marked, whatever its type.
                    cv.put("notified", "t");
                    curAdd.moveToFirst();
                    while(curAdd.isAfterLast() == false) {
                        db.update(ARService.DbTable, cv, "round(lat, 6)= round(cast(? as numeric), 6) and round(lon, 6)=round(cast(? as numeric), 6) and round(lat2, 6)= round(cast(? as numeric), 6) and round(lon2, 6)=round(cast(? as numeric), 6)", new String[] {
                                String.valueOf(curAdd.getDouble(0)),
                                String.valueOf(curAdd.getDouble(1)),
                                String.valueOf(curAdd.getDouble(2)),
                                String.valueOf(curAdd.getDouble(3))
                        });
                        curAdd.moveToNext();
                    }
                    // Reported ignores are marked by local _id, read from column 1 of the ignore
                    // query.
                    curIgnore.moveToFirst();
                    while(curIgnore.isAfterLast() == false) {
                        db.update(ARService.DbTable, cv, "_id=?", new String[] {
                                curIgnore.getString(1)
                        });
                        curIgnore.moveToNext();
                    }
                }
                curAdd.close();
                curIgnore.close();
                broadcast(STATUS_END);
                return msg;
            } catch (Exception e) {
                // A cursor is still null if the exception came before its query ran, hence the
                // null check; curMaxId may already be closed.
                for (Cursor c : new Cursor[] { curAdd, curIgnore, curMaxId }) if (c != null) c.close();
                broadcast(STATUS_ERROR);
                Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", String.valueOf(e.getMessage()));
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                    new Exception().getStackTrace()[0].getMethodName());
        }

        protected void onCancelled(HttpResponse result) {
            Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                    new Exception().getStackTrace()[0].getMethodName());
        }
    }
}
