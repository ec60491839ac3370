/*
 * Static helpers that classify a tracking code by regular-expression shape and fetch its event
 * history from the source that shape maps to: the Tracker API with retries, an HTML page carrying
 * a JSON object in a script, two scraped HTML tables, or a JSON endpoint. updatePackage is the
 * entry point; it picks a branch by the order of its checks, stamps packageModel.status, and each
 * fetcher builds a ModelHolder with events, first and last event dates and a delivered flag. HTTP
 * errors and exceptions in a fetcher are logged and end in null, and each connection is
 * disconnected in finally. The date formats and patterns are static state shared by all fetchers.
 */
package app.tracking2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.db.rastreioshare.ShowPackageActivity;

import app.api.TrackingResult;
import app.api.Tracker;
import app.group.model.ModelHolder;
import app.group.model.PackageModel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageUtils {

    /**
     * Every format ends in a space and three-digit milliseconds, so callers append ":00 000" or "
     * 000" to page strings that lack seconds or milliseconds before parsing. These instances are
     * shared by every caller of the class.
     */
    public static final DateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss SSS");
    public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    /**
     * Same pattern as isoDateFormat but left in the device's default time zone, so dates parsed by
     * trackWish are read as local time.
     */
    public static final DateFormat isoDateFormatAlt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    public static final DateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

    static {
        // The dates parsed with it end in Z: they are in UTC.
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Each pattern is applied with matches(), so the whole code must fit: "LP" plus 14 digits
     * passes, a longer string containing it does not.
     */
    public static final Pattern lvsPattern = Pattern.compile("LVS[0-9]{17}");
    public static final Pattern lpPattern = Pattern.compile("LP[0-9]{14}");
    public static final Pattern ytPattern = Pattern.compile("YT[0-9]{16}");
    public static final Pattern ytYwPattern = Pattern.compile("YT[0-9]{9}YW");
    public static final Pattern syLetterPattern = Pattern.compile("SY[A-Z]{3}[0-9]{8}");
    public static final Pattern nlPattern = Pattern.compile("NL[0-9]{14}");
    public static final Pattern syDigitPattern = Pattern.compile("SY[0-9]{11}");
    public static final Pattern wishPattern = Pattern.compile("WI[0-9]{12}FPL");
    public static final Pattern brPattern = Pattern.compile("BR[0-9]{12}[A-Z]");

    /**
     * Integer.toHexString yields 1 to 8 characters per int with no leading zeros, so chunks are
     * appended until at least 32 characters exist and the excess is cut; four 8-character chunks
     * give exactly 32. trackWish appends the result to its request URL.
     */
    public static String randomHex32() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        while (builder.length() < 32) {
            builder.append(Integer.toHexString(random.nextInt()));
        }
        return builder.toString().substring(0, 32);
    }

    /**
     * True for any of six shapes, such as "YT" plus 16 digits or "SY" plus three letters and 8
     * digits; null or empty gives false. updatePackage sends these codes down its first branch.
     */
    public static boolean isKnownTrackingCode(String trackingCode) {
        if (TextUtils.isEmpty(trackingCode)) return false;
        return ytPattern.matcher(trackingCode).matches()
                || ytYwPattern.matcher(trackingCode).matches()
                || lpPattern.matcher(trackingCode).matches()
                || syLetterPattern.matcher(trackingCode).matches()
                || nlPattern.matcher(trackingCode).matches()
                || syDigitPattern.matcher(trackingCode).matches();
    }

    public static boolean isLvsCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return lvsPattern.matcher(code).matches();
    }

    public static boolean isSyCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return syDigitPattern.matcher(code).matches() || syLetterPattern.matcher(code).matches();
    }

    /**
     * Exactly nine digits and nothing else; a tenth digit or any letter fails. The pattern is
     * compiled anew on each call.
     */
    public static boolean isNineDigitCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return Pattern.compile("[0-9]{9}").matcher(code).matches();
    }

    /**
     * "AM", ten digits, then two capital letters, with nothing around them.
     */
    public static boolean isAmCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return Pattern.compile("AM[0-9]{10}[A-Z]{2}").matcher(code).matches();
    }

    public static boolean isWishCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return wishPattern.matcher(code).matches();
    }

    /**
     * These shape predicates only combine the static patterns above; each returns false on null or
     * empty input.
     */
    public static boolean isInternationalCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return ytPattern.matcher(code).matches() || ytYwPattern.matcher(code).matches();
    }

    public static boolean isForeignPostalCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return lpPattern.matcher(code).matches() || nlPattern.matcher(code).matches();
    }

    public static boolean isCourierCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return syLetterPattern.matcher(code).matches() || syDigitPattern.matcher(code).matches();
    }

    public static boolean isExpressCode(String code) {
        if (TextUtils.isEmpty(code)) return false;
        return lvsPattern.matcher(code).matches() || wishPattern.matcher(code).matches();
    }

    /**
     * The two extras go under the "argument.package.*" keys, so ShowPackageActivity must read them
     * back under the same names; the activity opens without a transition animation.
     */
    public static void openPackageDetails(Context context, String trackingCode, String groupId) {
        Bundle args = new Bundle();
        args.putString("argument.package.trackingCode", trackingCode);
        args.putString("argument.package.groupId", groupId);
        Intent intent = new Intent(context, ShowPackageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Null, delivered or archived models return null with no request. Branch order decides the
     * source: known-shape codes or a stored chineseCode first, then codes the ObjectCodeValidator
     * accepts, then LVS, wish, AM and finally nine-digit codes; a code matching none yields null.
     * The status field is mutated on the model before fetching.
     */
    public static TrackingResult updatePackage(PackageModel packageModel) throws IOException {
        if (packageModel == null || packageModel.isDelivered || packageModel.isArchived) {
            return null;
        }

        Log.d("PackageUtils", "Updating package events for " + packageModel.trackingCode);

        // The branch is also taken by a model whose own code has no known shape but which carries
        // a chineseCode.
        boolean chineseCode = isKnownTrackingCode(packageModel.trackingCode);

        if (chineseCode || !TextUtils.isEmpty(packageModel.chineseCode)) {
            packageModel.status = PackageModel.PackageStatus.CORREIOS;

            String correiosCode = packageModel.correiosCode;

            // A valid correiosCode is tried through the API first; a null result after all retries
            // ends the update with null before the page is fetched.
            if (!TextUtils.isEmpty(correiosCode)) {
                if (TrackingResult.ObjectCodeValidator.isValid(correiosCode)) {
                    TrackingResult modelHolder = fetchWithRetry(correiosCode);

                    // Se deu zica, já era. chupa
                    if (modelHolder == null) return null;

                    // Se já tá rastreado no correios, se achou eventos ou se já tem algum evento, então foda-se o wo
                    if (packageModel.trackedInCorreios) {
                        return modelHolder;
                    }
                    // Setting trackedInCorreios makes later updates return the API result
                    // directly, even when it reports nothing found.
                    if (modelHolder.found) {
                        packageModel.trackedInCorreios = true;
                        return modelHolder;
                    }
                    // A model that already has events keeps the API result instead of being
                    // replaced by the page; only an empty model falls through to the scrape.
                    if (!packageModel.events.isEmpty()) {
                        return modelHolder;
                    }
                }
            }

            // The scraped page is keyed by the model's own code when it has a known shape,
            // otherwise by the stored chineseCode.
            String wishCode = chineseCode ? packageModel.trackingCode : packageModel.chineseCode;

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://www.rastreadordepacotes.com.br/rastreio/" + wishCode);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.addRequestProperty("Accept-Language", "pt-BR");

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((inputLine = reader.readLine()) != null) {
                        stringBuilder.append(inputLine).append("\n");
                    }

                    reader.close();

                    // Only the first script inside the #appRastrearPacote element is read; no such
                    // element, or a script without the marker below, falls through to a null
                    // result.
                    Element element = Jsoup.parse(stringBuilder.toString()).selectFirst("#appRastrearPacote script");

                    if (element != null) {
                        String text = element.html();
                        if (text.contains("var pacote = {")) {
                            // String.replace swaps every occurrence, turning the JavaScript
                            // assignment into a bare object literal that JSONObject can parse.
                            String json = text.replace("var pacote = {", "{")
                                    .replace("};", "}");
                            JSONObject jsonObject = new JSONObject(json);

                            ModelHolder modelHolder = new ModelHolder();
                            modelHolder.found = false;
                            ArrayList<TrackingResult.TrackingEvent> events = new ArrayList<>();

                            JSONArray jsonArray = jsonObject.getJSONArray("Posicoes");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject event = (JSONObject) jsonArray.get(i);
                                // Fields are mapped across as the code stands: "Local" becomes
                                // code, "Detalhes" description and "Acao" location.
                                TrackingResult.TrackingEvent e = new ModelHolder.ModelHolderEntry();
                                e.code = event.getString("Local");
                                e.description = event.getString("Detalhes");
                                e.location = event.getString("Acao");
                                String dataString = event.getString("Data");
                                boolean error = false;
                                try {
                                    // Troca '.' por espaço, remove o 'Z' e troca o caractere 10 por espaço
                                    dataString = dataString.replace(".", " ").replace("Z", "");
                                    StringBuilder dataStringBuilder = new StringBuilder(dataString);
                                    // Index 10 is the separator between date and time:
                                    // "yyyy-MM-ddTHH:mm:ss.SSSZ" first becomes
                                    // "yyyy-MM-ddTHH:mm:ss SSS" and then "yyyy-MM-dd HH:mm:ss
                                    // SSS". A string shorter than 11 characters makes setCharAt
                                    // throw, which the outer catch turns into a null result.
                                    dataStringBuilder.setCharAt(10, ' ');
                                    dataString = dataStringBuilder.toString();
                                    e.date = isoDateFormat.parse(dataString);
                                } catch (ParseException pe) {
                                    Log.w("PackageUtils", "Error parsing data in attempt 1", pe);
                                    // Covers strings that had no fractional part:
                                    // "yyyy-MM-ddTHH:mm:ssZ" ends up as "yyyy-MM-dd HH:mm:ss",
                                    // which lacks the millisecond field until " 000" is added.
                                    try {
                                        // Tenta de novo com os milissegundos zerados
                                        e.date = isoDateFormat.parse(dataString + " 000");
                                    } catch (ParseException pe2) {
                                        Log.w("PackageUtils", "Error parsing data in attempt 2", pe);
                                        error = true;
                                    }
                                }

                                // An event whose date fails both attempts is dropped instead of
                                // failing the whole package.
                                if (error) continue;

                                // Inserting at the front reverses the array order: its last entry
                                // ends up at index 0, which supplies firstEventDate.
                                events.add(0, e);
                            }

                            // A page whose events all failed to parse gives null rather than a
                            // not-found holder.
                            if (events.isEmpty()) return null;

                            TrackingResult.TrackingEvent firstState = events.get(0), lastState = events.get(events.size() - 1);

                            modelHolder.found = true;
                            modelHolder.events = events;
                            // Delivery needs an exact, case-sensitive "Entregue" status.
                            modelHolder.delivered = jsonObject.getString("Status").equals("Entregue");
                            modelHolder.firstEventDate = firstState.date;
                            modelHolder.lastEventDate = lastState.date;
                            return modelHolder;
                        }
                    }
                } else {
                    Log.e("PackageUtils",  "Error tracking package, response code: " + urlConnection.getResponseCode()
                            + ", message: " + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                Log.e("PackageUtils", "Error tracking package", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        } else if (TrackingResult.ObjectCodeValidator.isValid(packageModel.trackingCode)) {
            packageModel.status = PackageModel.PackageStatus.CORREIOS;
            return fetchWithRetry(packageModel.trackingCode);
        } else if (isLvsCode(packageModel.trackingCode)) {
            packageModel.status = PackageModel.PackageStatus.LVS;
            HttpURLConnection urlConnection = null;
            try {
                // The tracking code is appended to the query unencoded.
                URL url = new URL("https://pt.trackitonline.ru/?tn=" + packageModel.trackingCode);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.addRequestProperty("Accept-Language", "pt-BR");

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((inputLine = reader.readLine()) != null) {
                        stringBuilder.append(inputLine).append("\n");
                    }

                    reader.close();

                    ArrayList<Element> infoElements = Jsoup.parse(stringBuilder.toString()).select("div.mobile-hide table tr");
                    // Fewer than three rows gives null; the loop then skips the first and last
                    // rows and reads only those between.
                    if (infoElements.size() < 3) {
                        return null;
                    }

                    ModelHolder modelHolder = new ModelHolder();
                    modelHolder.found = false;
                    modelHolder.delivered = false;
                    ArrayList<TrackingResult.TrackingEvent> events = new ArrayList<>();

                    for (int i = 1; i < infoElements.size() - 1; i++) {
                        Element h3 = infoElements.get(i);
                        ArrayList<Element> cols = h3.select("td");
                        // Rows with fewer than five cells are skipped; a row lacking the expected
                        // div or link makes selectFirst return null, and the exception ends the
                        // whole fetch with null.
                        if (cols.size() < 5) {
                            continue;
                        }

                        String desc = cols.get(2).selectFirst("div:not(:first-child)").html();
                        // A description still holding markup is blanked rather than stored as
                        // HTML.
                        if (desc.contains("<") || desc.contains(">")) desc = "";
                        String action = cols.get(2).selectFirst("div a u b").html();

                        TrackingResult.TrackingEvent e = new ModelHolder.ModelHolderEntry();
                        e.code = desc;
                        // The bold link text serves as both description and location, and the
                        // description div goes into code.
                        e.description = action;
                        e.location = action;
                        boolean error = false;
                        try {
                            String dataString = cols.get(0).selectFirst("div").html();
                            // The cell holds "dd.MM.yyyy HH:mm", so seconds and milliseconds are
                            // appended to fit dotDateFormat.
                            e.date = dotDateFormat.parse(dataString + ":00 000");
                        } catch (ParseException pe) {
                            error = true;
                        }

                        if (error) continue;

                        events.add(0, e);
                    }

                    // With no parseable event this branch returns a holder with found false rather
                    // than null.
                    if (!events.isEmpty()) {
                        TrackingResult.TrackingEvent firstState = events.get(0), lastState = events.get(events.size() - 1);

                        modelHolder.found = true;
                        modelHolder.events = events;
                        // Delivery is read from the newest-by-index event's text, matched
                        // case-insensitively against "objeto entregue".
                        modelHolder.delivered = lastState.description.toLowerCase().contains("objeto entregue");
                        modelHolder.firstEventDate = firstState.date;
                        modelHolder.lastEventDate = lastState.date;
                    }
                    return modelHolder;
                } else {
                    Log.e("PackageUtils",  "Error tracking LVS package, response code: " + urlConnection.getResponseCode()
                            + ", message: " + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                Log.e("PackageUtils", "Error tracking package", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        } else if (isWishCode(packageModel.trackingCode)) {
            packageModel.status = PackageModel.PackageStatus.WISH;
            return trackWish(packageModel.trackingCode);
        } else if (isAmCode(packageModel.trackingCode)) {
            packageModel.status = PackageModel.PackageStatus.SEQUOIA;
            return trackSequoia(packageModel.trackingCode, false);
        } else if (isNineDigitCode(packageModel.trackingCode)) {
            packageModel.status = PackageModel.PackageStatus.SEQUOIA_TEXLOG;
            // Nine-digit codes use the alternate endpoint and form fields of trackSequoia.
            return trackSequoia(packageModel.trackingCode, true);
        }
        return null;
    }

    /**
     * texlog chooses both the endpoint and the form body: "tracking_number=<id>&id=" for one,
     * "remessa=<id>&pg=rastreamento_geral" for the other. The id is inserted as is.
     */
    public static TrackingResult trackSequoia(String packageId, boolean texlog) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(texlog ? "https://portal.texlog.com.br/rastreamento/r.php" : "https://portal.texlog.com.br/rastreamento/rastrear.php");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = (texlog ? "tracking_number=" + packageId + "&id=" : "remessa=" + packageId + "&pg=rastreamento_geral").getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine).append("\n");
                }

                reader.close();

                ArrayList<Element> infoElements = Jsoup.parse(stringBuilder.toString()).select("div.rastreamento .linha");
                // No rows at all gives null; the loop starts at 1 because the first matched row is
                // skipped.
                if (infoElements.size() == 0) {
                    return null;
                }

                ModelHolder modelHolder = new ModelHolder();
                modelHolder.found = false;
                modelHolder.delivered = false;
                ArrayList<TrackingResult.TrackingEvent> events = new ArrayList<>();

                for (int i = 1; i < infoElements.size(); i++) {
                    Element h3 = infoElements.get(i);
                    Elements colDt = h3.select(".col_dt"), colSt = h3.select(".col_st"), colLoc = h3.select(".col_loc");

                    TrackingResult.TrackingEvent e = new ModelHolder.ModelHolderEntry();
                    e.description = "";
                    e.location = colSt.text().trim();
                    if (!colLoc.isEmpty()) {
                        // Pulls a "Name / UF" tail out of the location text; "Unit - CITY / ST"
                        // matches " CITY / ST", stored as " CITY/ST" with its leading space.
                        // Without a match code stays unset.
                        Pattern textPattern = Pattern.compile("([\\s][A-Z]+([a-z]|[\\s]|[A-Z])+)[\\/]+[\\s][A-Z]{2}");
                        Matcher matcher = textPattern.matcher(colLoc.text().trim());
                        if (matcher.find()) {
                            e.code = matcher.group(0);
                            e.code = e.code.replace(" / ", "/");
                        }
                    }
                    boolean error = false;
                    try {
                        String dataString = colDt.text().trim();
                        // The date cell holds "dd/MM/yyyy HH:mm", padded with seconds and
                        // milliseconds for slashDateFormat.
                        e.date = slashDateFormat.parse(dataString + ":00 000");
                    } catch (ParseException pe) {
                        error = true;
                    }

                    if (error) continue;

                    events.add(0, e);
                }

                // With rows present but no parseable date this returns a holder with found false,
                // not null.
                if (events.isEmpty()) return modelHolder;

                // Reversing undoes the front insertion, so events keep the page's row order.
                Collections.reverse(events);

                TrackingResult.TrackingEvent firstState = events.get(0), lastState = events.get(events.size() - 1);

                modelHolder.found = true;
                modelHolder.events = events;
                // Delivered when the last event's status text is exactly "Entregue" or starts with
                // "Entrega realizada".
                modelHolder.delivered = lastState.location.equals("Entregue") || lastState.location.startsWith("Entrega realizada");
                modelHolder.firstEventDate = firstState.date;
                modelHolder.lastEventDate = lastState.date;
                return modelHolder;
            } else {
                Log.e("PackageUtils",  "Error tracking Sequoia package, response code: " + urlConnection.getResponseCode()
                        + ", message: " + urlConnection.getResponseMessage());
            }
        } catch (Exception e) {
            Log.e("PackageUtils", "Error tracking package", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Up to three calls to Tracker.trackSync; the first one that does not throw is returned
     * unchanged, and after three exceptions the result is null.
     */
    public static TrackingResult fetchWithRetry(String trackingCode) {
        int retryCount = 0;
        while (retryCount < 3) {
            try {
                return Tracker.trackSync(trackingCode);
            } catch (Exception e) {
                Log.w("PackageUtils", "Error in attempt " + retryCount + " updating package events", e);

                // Se não é o último, aguarda um tempo aleatório de até 5 segundos
                if (retryCount != 2) {
                    try {
                        // Waits a random 0 to 5000 ms before the next attempt; no wait follows the
                        // third failure, and an interrupted sleep is ignored.
                        Thread.sleep((long) (Math.random() * 5000));
                    } catch (Exception e2) {
                        // ignore
                    }
                }
            }
            retryCount++;
        }
        return null;
    }

    /**
     * Requests the wishpost express feed for the code; the response must be a JSON object with a
     * "trackinfo" array, otherwise the result is null.
     */
    public static TrackingResult trackWish(String trackingCode) {
        HttpURLConnection urlConnection = null;
        try {
            String randomHex32 = randomHex32();
            // "${tc}" is replaced with the tracking code and the random hex string is appended to
            // the empty validate parameter, so each request URL differs.
            URL url = new URL("https://www.tracktry.com/tracking.php?tracknumber=${tc}&express=wishpost&link_code=&validate=".replace("${tc}", trackingCode) + randomHex32);
            urlConnection = (HttpURLConnection) url.openConnection();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine).append("\n");
                }

                reader.close();

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());

                ModelHolder modelHolder = new ModelHolder();
                modelHolder.found = false;
                ArrayList<TrackingResult.TrackingEvent> events = new ArrayList<>();

                if (!jsonObject.has("trackinfo")) {
                    Log.w("PackageUtils", "JSON object doesn't have trackinfo");
                    return null;
                }
                JSONArray jsonArray = jsonObject.getJSONArray("trackinfo");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject event = (JSONObject) jsonArray.get(i);
                    TrackingResult.TrackingEvent e = new ModelHolder.ModelHolderEntry();
                    // Only "Location" is optional; a missing "checkpoint_status",
                    // "StatusDescription" or "Date" throws and the whole fetch returns null.
                    e.code = event.has("Location") ? event.getString("Location") : "";
                    e.description = event.getString("checkpoint_status");
                    e.location = event.getString("StatusDescription");
                    String dataString = event.getString("Date");
                    boolean error = false;
                    try {
                        // The feed's dates lack milliseconds, so " 000" is appended for
                        // isoDateFormatAlt.
                        e.date = isoDateFormatAlt.parse(dataString + " 000");
                    } catch (ParseException pe) {
                        Log.w("PackageUtils", "Error parsing data", pe);
                        error = true;
                    }

                    if (error) continue;

                    events.add(0, e);
                }

                // As in the page scrape, no parseable events gives null, and front insertion
                // reverses the array order.
                if (events.isEmpty()) return null;

                TrackingResult.TrackingEvent firstState = events.get(0), lastState = events.get(events.size() - 1);

                modelHolder.found = true;
                modelHolder.events = events;
                // Delivered only when a "lastEvent" field exists and contains "delivered" in any
                // letter case.
                modelHolder.delivered = jsonObject.has("lastEvent") && jsonObject.getString("lastEvent").toLowerCase().contains("delivered");
                modelHolder.firstEventDate = firstState.date;
                modelHolder.lastEventDate = lastState.date;
                return modelHolder;
            } else {
                Log.e("PackageUtils",  "Error tracking package, response code: " + urlConnection.getResponseCode()
                        + ", message: " + urlConnection.getResponseMessage());
            }
        } catch (Exception e) {
            Log.e("PackageUtils", "Error tracking package", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
