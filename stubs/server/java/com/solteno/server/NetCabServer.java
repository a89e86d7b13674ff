/*
 * Stand-in for the NetCab dispatch server (NetCabAppServer.asmx and the update files). It is NOT the real server.
 *
 * It keeps, in memory, the accounts, the orders (targets), the push tokens of devices and a small fleet (vehicles,
 * drivers, shift records), and answers every endpoint the app sends (NetCabAppServer.asmx/<request type>) from that
 * state; nothing is canned. Its starting data is read once, at start, from the JSON files in the folder named by the system
 * property "netcab.data" (default "stubs/server/data"): accounts.json, company.json, fleet.json, addresses.json,
 * tariffs.json, alternate-hosts.json, settings.json (service area, speed) and updates/NetCab/ (version-Admin.txt and a
 * placeholder APK). Nothing is written back. Distances are great-circle (haversine), driving time = distance / speed.
 *
 * HTTPS on 127.0.0.1:8443 with the key of the PKCS12 keystore named by "netcab.keystore" (default
 * "target/netcab-localhost.p12", password "changeit"); SlashTolerantTls lets the app's "//NetCabAppServer.asmx/" through.
 * A test starts it with NetCabServer.start() and reports what a driver's device or an operator would (setOrderStatus,
 * setVehiclePosition, setUpdateVersion), or stalls an update download (stallNextUpdateDownload).
 * It also stands in for Google Places autocomplete (GET /maps/api/place/autocomplete/json?input=..., from places.json)
 * and for iPay's card-details page (GET /user-registration.php?token=<JWT>, iPay's host naxi.omnipay.rs):
 * the HS256 token, signed with the app's placeholder key (IPayURLGenerator), names the user (u_user_id); the answer is
 * that account's iPay card from accounts.json ("IPayCardNumber", "IPayCardType"; "" when none), 401 when it does not verify.
 */
package com.solteno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetCabServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8443;

    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String KEEPER_THREAD = "NetCab-server-keeper";
    private static final String ASMX = "/NetCabAppServer.asmx/";
    private static final String UPDATES = "/NetCab/";
    private static final String IPAY_CARD_DETAILS = "/user-registration.php";
    private static final String PLACES_AUTOCOMPLETE = "/maps/api/place/autocomplete/json";
    private static final String IPAY_SIGNING_KEY = "IPAY_SIGNING_KEY_PLACEHOLDER_32_BYTES_MINIMUM"; // the app's IPayURLGenerator key
    private static final String CREDENTIALS_KEY = "ENCRYPTION_KEY_PLACEHOLDER"; // the app's RijndaelHelper key source
    private static final double NEARBY_VEHICLES_KM = 10.0;
    private static final double NEAREST_ADDRESS_KM = 2.0;
    private static final double AT_LOCATION_KM = 0.1;
    private static final String[] SHIFT_DOUBLES = {"TaximeterStartKm", "TaximeterEndKm", "TotalDistanceTravelled",
            "TakenDistanceTravelled", "MaxSpeed", "TotalPaid", "TotalPurchaseOrder"};
    private static final String[] SHIFT_INTS = {"DoneJobsCount", "DispatchedJobsCount", "StreetPickupCount",
            "AuctionCount", "RefusedJobCount", "CancelledJobCount", "LateJobsCount", "PurchaseOrderCount"};

    private static NetCabServer running;

    private interface Endpoint {
        Object answer(JSONObject body) throws JSONException;
    }

    private static final class Account {
        int id, idCompany;
        boolean verified;
        String email, password, name, surname, phone, role;
        String language = "", deviceToken = "", deviceType = "", imei = "", firebaseToken = "", iPayCardNumber = "", iPayCardType = "";
    }

    private static final class Vehicle {
        int id, number, idDriver;
        String unitId, driverName, gsm, carPlate, carModel;
        double lat, lon, heading;
        boolean busy;
        JSONObject shift;
    }

    private static final class Address {
        String street;
        double lat, lon;
    }

    private static final class Order {
        int id, people, kids, status = 1;
        Account account;
        String imei, street, destination, remark, paymentType, cardType, cardMask, forceUnit, eta = "";
        double lat, lon, destinationLat, destinationLon;
        List<Integer> driverTypes = new ArrayList<>(), vehicleTypes = new ArrayList<>();
        Date bookAt;
        boolean preorder, companyOrder;
        Vehicle vehicle;
        JSONArray messages = new JSONArray();
    }

    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Vehicle> fleet = new ArrayList<>();
    private final List<Address> addresses = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, String> firebaseTokens = new HashMap<>();
    private final JSONObject company;
    private final JSONArray tariffs, companyTariffs, alternateHosts, places;
    private final double areaLat, areaLon, areaRadiusKm, speedKmh;
    private final Path updatesDir;
    private final SecureRandom random = new SecureRandom();
    private int updateVersion, nextIdTarget = 1, nextIdSms = 1;
    private boolean stallNextDownload;
    private Thread keeper;

    // ---------------------------------------------------------------- start

    /**
     * Starts the stand-in once and returns it; later calls return the running one. A server that another class
     * loader (another Robolectric sandbox) started is stopped first, so the port serves this loader's fresh state.
     */
    public static synchronized NetCabServer start() {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER_THREAD.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            NetCabServer server = new NetCabServer(Paths.get(System.getProperty("netcab.data", "stubs/server/data")));
            server.listen(Paths.get(System.getProperty("netcab.keystore", "target/netcab-localhost.p12")));
            return running = server;
        } catch (Exception e) {
            throw new IllegalStateException("NetCab server stand-in could not start: " + e, e);
        }
    }

    private NetCabServer(Path data) throws IOException, JSONException {
        for (JSONObject a : objects(new JSONArray(read(data.resolve("accounts.json"))))) {
            Account account = new Account();
            account.id = a.getInt("IdAppUser");
            account.email = a.getString("Email");
            account.password = a.getString("Password");
            account.name = a.optString("Name");
            account.surname = a.optString("Surname");
            account.phone = a.optString("Phone");
            account.idCompany = a.optInt("IdCompany", 0);
            account.role = a.optString("Role", "customer");
            account.verified = a.optBoolean("Verified", true);
            account.iPayCardNumber = a.optString("IPayCardNumber");
            account.iPayCardType = a.optString("IPayCardType");
            accounts.add(account);
        }
        company = new JSONObject(read(data.resolve("company.json")));
        for (JSONObject f : objects(new JSONArray(read(data.resolve("fleet.json"))))) {
            JSONObject driver = f.getJSONObject("Driver");
            Vehicle v = new Vehicle();
            v.id = f.getInt("IdVehicle");
            v.number = f.getInt("VehicleNumber");
            v.unitId = f.getString("UnitId");
            v.lat = f.getDouble("Lat");
            v.lon = f.getDouble("Lon");
            v.heading = f.optDouble("Heading", 0);
            v.busy = "Busy".equalsIgnoreCase(f.optString("Status"));
            v.idDriver = driver.getInt("IdDriver");
            v.driverName = driver.getString("DriverName");
            v.gsm = driver.optString("GSM");
            v.carPlate = driver.optString("CarPlate");
            v.carModel = driver.optString("CarModel");
            v.shift = f.getJSONObject("Shift");
            fleet.add(v);
        }
        for (JSONObject a : objects(new JSONArray(read(data.resolve("addresses.json"))))) {
            Address address = new Address();
            address.street = a.getString("Street");
            address.lat = a.getDouble("Lat");
            address.lon = a.getDouble("Lon");
            addresses.add(address);
        }
        JSONObject tariffFile = new JSONObject(read(data.resolve("tariffs.json")));
        tariffs = tariffFile.getJSONArray("Tariffs");
        companyTariffs = tariffFile.getJSONArray("CompanyTariffs");
        alternateHosts = new JSONArray(read(data.resolve("alternate-hosts.json")));
        places = new JSONArray(read(data.resolve("places.json")));
        JSONObject settings = new JSONObject(read(data.resolve("settings.json")));
        JSONObject area = settings.getJSONObject("ServiceArea");
        areaLat = area.getDouble("Lat");
        areaLon = area.getDouble("Lon");
        areaRadiusKm = area.getDouble("RadiusKm");
        speedKmh = settings.getDouble("SpeedKmh");
        updatesDir = data.resolve("updates").resolve("NetCab");
        updateVersion = Integer.parseInt(read(updatesDir.resolve("version-Admin.txt")).trim());

        endpoints.put("Login", this::login);
        endpoints.put("Register", this::register);
        endpoints.put("ResetPassword", this::resetPassword);
        endpoints.put("UpdateUserStatus", this::updateUserStatus);
        endpoints.put("AddExistingUserFromSavedData", this::addExistingUserFromSavedData);
        endpoints.put("UpdateFirebaseInstanceId", this::updateFirebaseInstanceId);
        endpoints.put("UserHasCompanyOrders", b -> Optional.ofNullable(byEmail(b.optString("email"))).map(a -> a.idCompany > 0).orElse(false));
        endpoints.put("GetRouteSummaryBetweenPoints", this::routeSummary);
        endpoints.put("GetDefaultTariff", b -> new JSONObject(tariff(b.optBoolean("returnDefaultTariff", true)).toString()));
        endpoints.put("GetClosestPointDrivingTime", this::closestPointDrivingTime);
        endpoints.put("GetData", this::freeVehiclesNear);
        endpoints.put("InsertTarget", b -> insertTarget(b, false));
        endpoints.put("InsertTargetAnonymous", b -> insertTarget(b, true));
        endpoints.put("GetStatus", this::status);
        endpoints.put("GetAppUserHistory", this::history);
        endpoints.put("GetWaitingTargets", this::waitingTargets);
        endpoints.put("HandleWaitingTarget", this::handleWaitingTarget);
        endpoints.put("GetTarget", this::target);
        endpoints.put("GetActiveVehiclesRequest", this::activeVehicles);
        endpoints.put("GetActiveTargetsByDriverRequest", this::activeTargetsByDriver);
        endpoints.put("GetDriverShiftStatisticRequest", this::shiftStatistic);
        endpoints.put("GetNearestAddress", this::nearestAddresses);
        endpoints.put("GetNearestAddressByName", this::addressesByName);
        endpoints.put("GetAlternateConnections", b -> new JSONArray(alternateHosts.toString()));
        endpoints.put("GetCompanyDefaultTariff", this::companyDefaultTariff);
    }

    /** Binds the port and serves from a daemon keeper thread, which stops the server when interrupted. */
    private void listen(Path keystoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SlashTolerantTls.wrap(ssl)));
        ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "NetCab-server-worker");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(workers);
        https.createContext("/", this::handle);
        CountDownLatch started = new CountDownLatch(1);
        keeper = new Thread(() -> {
            https.start(); // the server's dispatcher thread inherits this thread's daemon flag
            started.countDown();
            try {
                new CountDownLatch(1).await(); // until interrupted
            } catch (InterruptedException e) {
                https.stop(0);
                workers.shutdownNow();
            }
        }, KEEPER_THREAD);
        keeper.setDaemon(true);
        keeper.start();
        started.await();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String method = exchange.getRequestMethod();
            Endpoint endpoint = path.startsWith(ASMX) ? endpoints.get(path.substring(ASMX.length()).replaceAll("/$", "")) : null;
            if (endpoint != null && "POST".equals(method)) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                String answer;
                synchronized (this) {
                    answer = new JSONObject().put("d", endpoint.answer(body)).toString();
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(UPDATES) && "GET".equals(method)) {
                serveUpdate(exchange, path.substring(UPDATES.length()));
            } else if (path.equals(PLACES_AUTOCOMPLETE) && "GET".equals(method)) {
                // Only the first query parameter is read, and only as the input. With "input"
                // first, the rest (key, language, location, radius, sessiontoken and the like) is
                // ignored, so a missing or wrong key still gets results here, where Google answers
                // REQUEST_DENIED. With another parameter first, that parameter's text is taken as
                // the input. A request with no query at all fails here with a 500, where Google
                // answers INVALID_REQUEST.
                String input = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll("^input=|&.*$", ""), "UTF-8");
                send(exchange, 200, "application/json; charset=utf-8", places(input).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(IPAY_CARD_DETAILS) && "GET".equals(method)) {
                JSONObject card;
                synchronized (this) {
                    card = iPayCard(exchange.getRequestURI().getRawQuery());
                }
                send(exchange, card == null ? 401 : 200, "application/json; charset=utf-8",
                        (card == null ? "{}" : card.toString()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            String message = "{\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            send(exchange, 500, "application/json; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * version-Admin.txt answers the current update version as a line of text; NetCab_Admin_<it>.apk is that file or the
     * placeholder. A download that stallNextUpdateDownload named sends its headers and half its body, then nothing for a minute.
     */
    private void serveUpdate(HttpExchange exchange, String name) throws IOException {
        int version;
        boolean stall;
        synchronized (this) {
            version = updateVersion;
            stall = stallNextDownload && name.endsWith(".apk");
            stallNextDownload &= !stall;
        }
        if ("version-Admin.txt".equals(name)) {
            send(exchange, 200, "text/plain", (version + "\n").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Path file = name.isEmpty() || name.contains("/") || name.contains("..") ? null : updatesDir.resolve(name);
        if ((file == null || !Files.isRegularFile(file)) && name.equals("NetCab_Admin_" + version + ".apk")) {
            try (Stream<Path> files = Files.list(updatesDir)) {
                file = files.filter(p -> p.toString().endsWith(".apk")).sorted().findFirst().orElse(null);
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (stall) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            send(exchange, 200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream",
                    Files.readAllBytes(file));
        }
    }

    /** The card of the user that the query's HS256 token (token=<JWT>) names by u_user_id; null unless it verifies. */
    private JSONObject iPayCard(String query) throws Exception {
        String[] jwt = (query != null && query.startsWith("token=") ? query.substring(6) : "").split("\\.");
        if (jwt.length != 3 || !"HS256".equals(new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[0]), StandardCharsets.UTF_8)).optString("alg"))) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(IPAY_SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(jwt[2]))) {
            return null;
        }
        String userId = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).optString("u_user_id");
        Account a = accounts.stream().filter(x -> String.valueOf(x.id).equals(userId)).findFirst().orElse(null);
        return a == null ? null : obj("cardNumber", a.iPayCardNumber, "cardType", a.iPayCardType);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- accounts

    private Object login(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        int status = a == null ? 1 : a.verified ? 0 : 2;
        if (status != 0) {
            return obj("LoginStatus", status, "IdAppUser", 0, "Name", "", "Surname", "", "Phone", "");
        }
        a.imei = or(b.optString("imei"), a.imei);
        a.deviceType = or(b.optString("deviceType"), a.deviceType);
        boolean own = a.idCompany > 0 && a.idCompany == company.optInt("IdCompany");
        return obj("LoginStatus", 0, "IdAppUser", a.id, "Name", a.name, "Surname", a.surname, "Phone", a.phone,
                "DriverCategories", own ? new JSONArray(company.getJSONArray("DriverCategories").toString()) : new JSONArray(),
                "VehicleCategories", own ? new JSONArray(company.getJSONArray("VehicleCategories").toString()) : new JSONArray());
    }

    private Object register(JSONObject b) throws JSONException {
        String email = plain(b.optString("email")).trim();
        String password = plain(b.optString("password"));
        String phone = b.optString("phone").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6 || phone.isEmpty()) {
            return obj("RegisterStatus", 1);
        }
        if (byEmail(email) != null) {
            return obj("RegisterStatus", 2);
        }
        Account a = new Account();
        a.id = accounts.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        a.email = email;
        a.password = password;
        a.name = b.optString("name").trim();
        a.surname = b.optString("surname").trim();
        a.phone = phone;
        a.role = "customer";
        a.verified = false; // verified through the link of the confirmation mail (not sent here)
        a.deviceToken = b.optString("deviceToken");
        a.deviceType = b.optString("deviceType");
        a.imei = b.optString("imei");
        a.language = b.optString("iso3Language");
        accounts.add(a);
        return obj("RegisterStatus", 0);
    }

    private Object resetPassword(JSONObject b) throws JSONException {
        Account a = byEmail(b.optString("email"));
        if (a == null || !a.verified) {
            return obj("ResetStatus", a == null ? 1 : 2);
        }
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder password = new StringBuilder();
        while (password.length() < 8) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        a.password = password.toString();
        System.out.println("NetCabServer: the new password of " + a.email + " is mailed: " + a.password);
        return obj("ResetStatus", 0);
    }

    private Object updateUserStatus(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("oldEmail"), b.optString("oldPassword"));
        String newEmail = plain(b.optString("newEmail")).trim();
        Account other = byEmail(newEmail);
        if (a == null || (other != null && other != a)) {
            return obj("UserStatus", a == null ? 1 : 2);
        }
        a.name = or(b.optString("name").trim(), a.name);
        a.surname = or(b.optString("surname").trim(), a.surname);
        a.phone = or(b.optString("phone").trim(), a.phone);
        a.email = or(newEmail, a.email);
        a.password = or(plain(b.optString("newPassword")), a.password);
        a.language = or(b.optString("iso3Language"), a.language);
        return obj("UserStatus", 0);
    }

    private Object addExistingUserFromSavedData(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        if (a != null) {
            a.deviceToken = b.optString("deviceToken");
            a.deviceType = or(b.optString("deviceType"), a.deviceType);
        }
        return obj("Success", a != null);
    }

    private Object updateFirebaseInstanceId(JSONObject b) {
        String deviceId = b.optString("deviceId"), token = b.optString("firebaseToken");
        if (deviceId.isEmpty() || token.isEmpty()) {
            return false;
        }
        firebaseTokens.put(deviceId, token);
        Account a = accountOk(b.optString("email"), b.optString("password"));
        if (a != null) {
            a.firebaseToken = token;
        }
        return true;
    }

    /** The account with that email (case-insensitive), the email taken as given or else AES-decrypted. */
    private Account byEmail(String email) {
        return candidates(email).stream().flatMap(e -> accounts.stream().filter(a -> a.email.equalsIgnoreCase(e.trim())))
                .findFirst().orElse(null);
    }

    /** "Account ok": the email's account, when the password (as given or AES-decrypted) is its password. */
    private Account accountOk(String email, String password) {
        Account a = byEmail(email);
        return a != null && candidates(password).contains(a.password) ? a : null;
    }

    private static List<String> candidates(String value) {
        return Stream.of(value, decrypt(value)).filter(v -> v != null && !v.isEmpty()).collect(Collectors.toList());
    }

    private static String plain(String value) {
        String decrypted = decrypt(value);
        return decrypted != null ? decrypted : value;
    }

    /** The inverse of the app's RijndaelHelper.Encrypt: AES/CBC/PKCS5Padding, key = IV = first 16 key bytes, Base64. */
    private static String decrypt(String value) {
        try {
            byte[] key = Arrays.copyOf(CREDENTIALS_KEY.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- geography and tariffs

    private Object routeSummary(JSONObject b) throws JSONException {
        double lat1 = num(b, "startLat"), lon1 = num(b, "startLon"), lat2 = num(b, "endLat"), lon2 = num(b, "endLon");
        if (Double.isNaN(lat1 + lon1 + lat2 + lon2)) {
            return obj("StartPoint", "", "EndPoint", "", "TotalTime", 0, "TotalDistance", 0);
        }
        double km = km(lat1, lon1, lat2, lon2);
        return obj("StartPoint", nearestStreet(lat1, lon1), "EndPoint", nearestStreet(lat2, lon2),
                "TotalTime", drivingSeconds(km), "TotalDistance", (int) Math.round(km * 1000));
    }

    private Object closestPointDrivingTime(JSONObject b) {
        double lat = num(b, "startLat"), lon = num(b, "startLon"), best = Double.NaN;
        for (int i = 1; i <= 5 && !Double.isNaN(lat + lon); i++) {
            double km = km(lat, lon, num(b, "lat" + i), num(b, "lon" + i));
            best = Double.isNaN(best) || km < best ? km : best; // a NaN km (point not given) leaves best as it is
        }
        return Double.isNaN(best) ? 0 : Math.max(1, drivingSeconds(best));
    }

    private JSONObject tariff(boolean isDefault) throws JSONException {
        return objects(tariffs).stream().filter(t -> t.optBoolean("IsDefault") == isDefault).findFirst()
                .orElse(tariffs.getJSONObject(0));
    }

    private Object companyDefaultTariff(JSONObject b) throws JSONException {
        int idCompany = b.optInt("idCompany", 0);
        for (JSONObject t : objects(companyTariffs)) {
            if (t.optInt("IdCompany") == idCompany) {
                return new JSONObject(t.toString());
            }
        }
        JSONObject t = tariff(true);
        return obj("IdCompany", idCompany, "PriceKm", t.getDouble("PriceKm"), "StartFee", t.getDouble("StartFee"),
                "WaitTimeHour", t.getDouble("WaitTimeHour"));
    }

    private Object freeVehiclesNear(JSONObject b) throws JSONException {
        double lat = num(b, "lat"), lon = num(b, "lon");
        JSONArray list = new JSONArray();
        for (Vehicle v : nearestFirst(fleet, lat, lon, NEARBY_VEHICLES_KM, v -> v.lat, v -> v.lon)) {
            if (!v.busy) {
                list.put(obj("IdVehicle", v.id, "UnitId", v.unitId, "Lat", v.lat, "Lon", v.lon));
            }
        }
        return list;
    }

    private Object nearestAddresses(JSONObject b) throws JSONException {
        JSONArray list = new JSONArray();
        for (Address a : nearestFirst(addresses, num(b, "lat"), num(b, "lon"), NEAREST_ADDRESS_KM, a -> a.lat, a -> a.lon)) {
            if (list.length() < 5) {
                list.put(obj("Street", a.street, "Lat", a.lat, "Lon", a.lon));
            }
        }
        return list;
    }

    private Object addressesByName(JSONObject b) throws JSONException {
        String text = fold(b.optString("address").trim());
        JSONArray list = new JSONArray();
        for (Address a : addresses) {
            if (list.length() < 10 && fold(a.street).contains(text)) {
                list.put(obj("Street", a.street, "Lat", a.lat, "Lon", a.lon));
            }
        }
        return list;
    }

    /** Google Places autocomplete's answer: the places whose description holds the input. */
    private JSONObject places(String input) throws JSONException {
        JSONArray predictions = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            // The match is a case- and accent-blind substring search of the description, so an
            // empty input lists every place. Google ranks its predictions by its own rules and
            // also biases them by location and language, which this code never does.
            if (fold(place.getString("Description")).contains(fold(input.trim()))) {
                // Each prediction carries only description and place_id. Google's predictions also
                // carry reference, matched_substrings, structured_formatting, terms and types.
                predictions.put(obj("description", place.getString("Description"), "place_id", place.getString("PlaceId")));
            }
        }
        // Only OK and ZERO_RESULTS are ever answered. Google can also answer INVALID_REQUEST,
        // REQUEST_DENIED, OVER_QUERY_LIMIT and UNKNOWN_ERROR, each with an empty predictions list.
        return obj("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
    }

    private String nearestStreet(double lat, double lon) {
        List<Address> near = nearestFirst(addresses, lat, lon, Double.MAX_VALUE, a -> a.lat, a -> a.lon);
        return near.isEmpty() ? "" : near.get(0).street;
    }

    private static <T> List<T> nearestFirst(List<T> items, double lat, double lon, double maxKm,
                                            ToDoubleFunction<T> latOf, ToDoubleFunction<T> lonOf) {
        return items.stream().filter(t -> km(lat, lon, latOf.applyAsDouble(t), lonOf.applyAsDouble(t)) <= maxKm)
                .sorted(Comparator.comparingDouble(t -> km(lat, lon, latOf.applyAsDouble(t), lonOf.applyAsDouble(t))))
                .collect(Collectors.toList());
    }

    /** Lower case without diacritics, so that "jelacica" finds "Jelačića". */
    private static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd');
    }

    /** Great-circle (haversine) distance in km; NaN when a coordinate is NaN. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2), x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private int drivingSeconds(double km) {
        return (int) Math.round(km / speedKmh * 3600);
    }

    private int drivingMinutes(double km) {
        return (int) Math.ceil(drivingSeconds(km) / 60.0);
    }

    /** Pickup to destination (0 without one) at the default tariff. */
    private double fare(Order o) throws JSONException {
        JSONObject t = tariff(true);
        return round2(t.getDouble("StartFee") + t.getDouble("PriceKm") * rideKm(o));
    }

    private static double rideKm(Order o) {
        return o.destinationLat == 0 && o.destinationLon == 0 ? 0 : km(o.lat, o.lon, o.destinationLat, o.destinationLon);
    }

    // ---------------------------------------------------------------- orders

    private Object insertTarget(JSONObject b, boolean anonymous) throws JSONException {
        Account a = anonymous ? null : accountOk(b.optString("email"), b.optString("password"));
        int loginStatus = anonymous ? 0 : a == null ? 1 : a.verified ? 0 : 2;
        double lat = num(b, "lat"), lon = num(b, "lon");
        boolean inArea = km(areaLat, areaLon, lat, lon) <= areaRadiusKm;
        if (loginStatus != 0 || !inArea) {
            return obj("LoginStatus", loginStatus, "TargetStatus", loginStatus != 0 ? 1 : 2, "IdTarget", 0, "TargetTimeOfArrival", "");
        }
        Order o = new Order();
        o.id = nextIdTarget++;
        o.account = a;
        o.imei = anonymous ? b.optString("imei") : "";
        o.street = b.optString("address");
        o.lat = lat;
        o.lon = lon;
        o.people = b.optInt("numb_of_people", 0);
        o.kids = b.optInt("numb_of_kids", 0);
        for (int i = 1; i <= 20; i++) {
            if (b.optBoolean("type" + i)) {
                o.driverTypes.add(i);
            }
            if (b.optBoolean("type" + i + "Vehicle")) {
                o.vehicleTypes.add(i);
            }
        }
        try {
            o.bookAt = dateFormat().parse(b.optString("bookattime"));
        } catch (ParseException e) {
            o.bookAt = new Date();
        }
        o.remark = b.optString("remark");
        o.preorder = b.optBoolean("preorder");
        o.destination = b.optString("destinationAddress");
        o.destinationLat = Double.isNaN(num(b, "destinationLat")) ? 0 : num(b, "destinationLat");
        o.destinationLon = Double.isNaN(num(b, "destinationLon")) ? 0 : num(b, "destinationLon");
        o.paymentType = b.optString("payment_type", "CASH");
        o.cardType = b.optString("payment_card_type");
        o.cardMask = b.optString("payment_card_mask");
        o.companyOrder = b.optBoolean("order");
        o.forceUnit = b.optString("forceOrderOnUnitId");
        orders.add(o);
        List<Vehicle> near = nearestFirst(fleet, lat, lon, Double.MAX_VALUE, v -> v.lat, v -> v.lon);
        near.removeIf(v -> v.busy);
        String arrival = near.isEmpty() ? "" : String.valueOf(drivingMinutes(km(lat, lon, near.get(0).lat, near.get(0).lon)));
        return obj("LoginStatus", 0, "TargetStatus", 0, "IdTarget", o.id, "TargetTimeOfArrival", arrival);
    }

    /** The order given by IdTarget if it is the caller's, else the caller's latest running order (status 1-3). */
    private Object status(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        String imei = b.optString("imei").trim();
        Order o = order(b.optInt("IdTarget", 0));
        if (o == null || !belongs(o, a, imei)) {
            o = orders.stream().filter(x -> belongs(x, a, imei) && x.status >= 1 && x.status <= 3)
                    .reduce((first, second) -> second).orElse(null);
        }
        Vehicle v = o == null ? null : o.vehicle;
        boolean driving = v != null && o.status == 2;
        return obj("LoginStatus", 0,
                "Status", o == null ? 0 : o.status,
                "UnitId", v == null ? "" : v.unitId,
                "UnitLat", v == null ? 0.0 : v.lat,
                "UnitLon", v == null ? 0.0 : v.lon,
                "Heading", v == null ? 0.0 : v.heading,
                "DriverName", v == null ? "" : v.driverName,
                "CarPlate", v == null ? "" : v.carPlate,
                "CarModel", v == null ? "" : v.carModel,
                "Eta", driving ? o.eta : "",
                "DriverAtLocation", driving && km(v.lat, v.lon, o.lat, o.lon) <= AT_LOCATION_KM,
                "MessageList", o == null ? new JSONArray() : new JSONArray(o.messages.toString()),
                "IdTarget", o == null ? 0 : o.id,
                "GSM", v == null ? "" : v.gsm,
                "CustomerShouldRateTheRide", o != null && o.status == 4);
    }

    private static boolean belongs(Order o, Account a, String imei) {
        return (a != null && o.account == a) || (!imei.isEmpty() && imei.equals(o.imei));
    }

    private Object history(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (a != null && o.account == a) {
                list.put(obj("Status", o.status, "Street", o.street, "DispatchAt", dotNetDate(o.bookAt),
                        "UnitCode", o.vehicle == null ? "" : o.vehicle.unitId, "Fare", o.status == 4 ? fare(o) : 0.0,
                        "PaymentType", o.paymentType, "PaymentCardType", o.cardType, "PaymentCardMask", o.cardMask));
            }
        }
        return list;
    }

    private Object waitingTargets(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        JSONArray list = new JSONArray();
        for (Order o : orders) {
            if (a != null && "dispatcher".equals(a.role) && o.status == 1) {
                list.put(obj("IdTarget", o.id, "Street", o.street, "Remark", o.remark,
                        "Phone", o.account == null ? "" : o.account.phone));
            }
        }
        return list;
    }

    private Object handleWaitingTarget(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("email"), b.optString("password"));
        Order o = order(b.optInt("idTarget", 0));
        Vehicle v = vehicle(b.optString("unitId"));
        boolean handled = b.optBoolean("handled");
        if (a == null || !"dispatcher".equals(a.role) || o == null || o.status != 1 || (handled && v == null)) {
            return false;
        }
        if (!handled) {
            o.status = 7;
            return true;
        }
        int minutes = b.optInt("arrivalMinutes", 0);
        o.status = 2;
        o.vehicle = v;
        o.eta = String.valueOf(minutes);
        v.busy = true;
        o.messages.put(obj("IdSms", nextIdSms++, "SmsMessage", "Unit " + v.unitId + " arrives in " + minutes + " min"));
        return true;
    }

    private Object target(JSONObject b) throws JSONException {
        Order o = order(b.optInt("IdTarget", 0));
        return o == null ? obj("IdTarget", 0, "Status", 0, "Street", "", "DestinationAddress", "", "DriverFare", 0.0)
                : obj("IdTarget", o.id, "Status", o.status, "Street", o.street, "DestinationAddress", o.destination,
                "DriverFare", fare(o));
    }

    // ---------------------------------------------------------------- fleet

    private Object activeVehicles(JSONObject b) throws JSONException {
        Account a = accountOk(b.optString("Email"), b.optString("Password"));
        JSONArray list = new JSONArray();
        for (Vehicle v : fleet) {
            if (a != null && "admin".equals(a.role)) {
                list.put(obj("IdVehicle", v.id, "VehicleNumber", v.number, "UnitId", v.unitId, "DriverName", v.driverName,
                        "IdDriver", v.idDriver, "Lat", v.lat, "Lon", v.lon, "Status", v.busy ? "Busy" : "Free"));
            }
        }
        return list;
    }

    private Object activeTargetsByDriver(JSONObject b) throws JSONException {
        JSONArray list = new JSONArray();
        for (Order o : orders) {
            if (o.vehicle != null && o.vehicle.idDriver == b.optInt("IdDriver", 0) && (o.status == 2 || o.status == 3)) {
                list.put(obj("IdTarget", o.id, "Street", o.street, "DestinationAddress", o.destination,
                        "Status", o.status, "DispatchAt", dotNetDate(o.bookAt)));
            }
        }
        return list;
    }

    /** The driver's shift record from the fleet file plus the orders given to the driver's unit since the start. */
    private Object shiftStatistic(JSONObject b) throws JSONException {
        Vehicle v = fleet.stream().filter(x -> x.idDriver == b.optInt("IdDriver", 0)).findFirst().orElse(null);
        JSONObject d = new JSONObject();
        for (String key : SHIFT_DOUBLES) {
            d.put(key, v == null ? 0.0 : v.shift.optDouble(key, 0));
        }
        for (String key : SHIFT_INTS) {
            d.put(key, v == null ? 0 : v.shift.optInt(key, 0));
        }
        for (Order o : orders) {
            if (v != null && o.vehicle == v) {
                add(d, "DispatchedJobsCount", 1);
                if (o.status == 4) {
                    add(d, "DoneJobsCount", 1);
                    add(d, "TakenDistanceTravelled", rideKm(o));
                    add(d, "TotalDistanceTravelled", rideKm(o));
                    add(d, "TaximeterEndKm", rideKm(o));
                    add(d, "TotalPaid", fare(o));
                } else if (o.status == 5 || o.status == 8) {
                    add(d, "CancelledJobCount", 1);
                }
            }
        }
        return d;
    }

    private static void add(JSONObject d, String key, double amount) throws JSONException {
        Object value = d.get(key);
        d.put(key, value instanceof Integer ? (Object) ((Integer) value + (int) amount) : (Object) round2(d.getDouble(key) + amount));
    }

    private Vehicle vehicle(String unitId) {
        return fleet.stream().filter(v -> v.unitId.equalsIgnoreCase(String.valueOf(unitId).trim())).findFirst().orElse(null);
    }

    private void move(Vehicle v, double lat, double lon) {
        if (km(v.lat, v.lon, lat, lon) > 0) {
            v.heading = bearing(v.lat, v.lon, lat, lon);
        }
        v.lat = lat;
        v.lon = lon;
    }

    private Order order(int idTarget) {
        return orders.stream().filter(o -> o.id == idTarget).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- for tests: reports and state

    /**
     * What the driver's device (or an operator) reports for an order: 2 driving, 3 customer in car (the unit is at
     * the pickup), 4 complete (the unit is at the destination, if any), 5 no customer, 7 unhandled, 8 deleted.
     * From 4 on, the unit is free again unless it has another running order.
     */
    public synchronized void setOrderStatus(int idTarget, int status) {
        Order o = order(idTarget);
        if (o == null || status < 1 || status > 8) {
            throw new IllegalArgumentException("no order " + idTarget + " or no status " + status);
        }
        o.status = status;
        Vehicle v = o.vehicle;
        if (v != null) {
            if (status == 3 || (status == 4 && rideKm(o) > 0)) {
                move(v, status == 3 ? o.lat : o.destinationLat, status == 3 ? o.lon : o.destinationLon);
            }
            v.busy = orders.stream().anyMatch(x -> x.vehicle == v && (x.status == 2 || x.status == 3));
        }
    }

    /**
     * A unit's device reports its position. While it drives to a pickup, that order's Eta becomes the driving minutes
     * from there, and GetStatus says DriverAtLocation once the unit is within 100 m of the pickup.
     */
    public synchronized void setVehiclePosition(String unitId, double lat, double lon) {
        Vehicle v = vehicle(unitId);
        if (v == null) {
            throw new IllegalArgumentException("no unit " + unitId);
        }
        move(v, lat, lon);
        orders.stream().filter(o -> o.vehicle == v && o.status == 2)
                .forEach(o -> o.eta = String.valueOf(drivingMinutes(km(lat, lon, o.lat, o.lon))));
    }

    /** What version-Admin.txt answers from now on; NetCab_Admin_<version>.apk is then the folder's placeholder APK. */
    public synchronized void setUpdateVersion(int version) {
        updateVersion = version;
    }

    /** The next update download (NetCab_Admin_<version>.apk) stalls halfway, as over a connection that hangs. */
    public synchronized void stallNextUpdateDownload() {
        stallNextDownload = true;
    }

    /** The Firebase token last registered for that device id (UpdateFirebaseInstanceId), or null. */
    public synchronized String getFirebaseToken(String deviceId) {
        return firebaseTokens.get(deviceId);
    }

    /** A copy of the account with that email (case-insensitive), or null. */
    public synchronized JSONObject getAccount(String email) {
        Account a = byEmail(email);
        try {
            return a == null ? null : obj("IdAppUser", a.id, "Email", a.email, "Password", a.password, "Name", a.name,
                    "Surname", a.surname, "Phone", a.phone, "IdCompany", a.idCompany, "Role", a.role, "Verified", a.verified,
                    "Language", a.language, "DeviceToken", a.deviceToken, "DeviceType", a.deviceType, "Imei", a.imei,
                    "FirebaseToken", a.firebaseToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the stored order, or null. */
    public synchronized JSONObject getOrder(int idTarget) {
        Order o = order(idTarget);
        try {
            return o == null ? null : obj("IdTarget", o.id, "Status", o.status, "IdAppUser", o.account == null ? 0 : o.account.id,
                    "Imei", o.imei, "Street", o.street, "Lat", o.lat, "Lon", o.lon, "DestinationAddress", o.destination,
                    "DestinationLat", o.destinationLat, "DestinationLon", o.destinationLon, "Remark", o.remark,
                    "NumberOfPeople", o.people, "NumberOfKids", o.kids, "DriverTypes", new JSONArray(o.driverTypes),
                    "VehicleTypes", new JSONArray(o.vehicleTypes), "BookAtTime", dateFormat().format(o.bookAt),
                    "Preorder", o.preorder, "PaymentType", o.paymentType, "PaymentCardType", o.cardType,
                    "PaymentCardMask", o.cardMask, "CompanyOrder", o.companyOrder, "ForceOrderOnUnitId", o.forceUnit,
                    "UnitId", o.vehicle == null ? "" : o.vehicle.unitId, "Eta", o.eta,
                    "MessageList", new JSONArray(o.messages.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    private static String dotNetDate(Date date) {
        return "/Date(" + date.getTime() + ")/";
    }

    /** A number sent as a number or as a string; NaN when missing or empty. */
    private static double num(JSONObject b, String key) {
        Object value = b.opt(key);
        try {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
