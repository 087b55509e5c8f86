// Stand-in for the attendance company's server, written for tests and local runs.
// Usage: java stubs/server/StubServer.java PORT [DATAFILE]
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.*;

public class StubServer {
	static String JSON = "application/json; charset=utf-8", API = "/app_kepeg_mobile_api/";
	static String[] K = ("pgw_id pgw_nup pgw_nama userid_machine pin off_id cab jabatan department foto_pegawai"
			+ " jam_batas_masuk jam_batas_pulang username password").split(" ");
	static Map<String, String[]> offices = new LinkedHashMap<>(), emps = new LinkedHashMap<>(),
			salary = new LinkedHashMap<>(), presence = new TreeMap<>();
	static Map<String, String> anomalies = new LinkedHashMap<>();
	static Map<String, byte[]> photos = new HashMap<>();

	public static void main(String[] a) throws Exception {
		for (String l : Files.readAllLines(Path.of(a.length > 1 ? a[1] : "stubs/server/data.txt"))) {
			if (l.isBlank() || l.startsWith("#")) continue;
			String[] f = l.split("\\|", -1), v = Arrays.copyOfRange(f, 1, f.length);
			switch (f[0] + f.length) {
				case "office6" -> offices.put(v[0], v);
				case "employee15" -> emps.put(v[0], v);
				case "anomaly3" -> anomalies.put(v[0], v[1]);
				case "salary5" -> salary.put(v[0], Arrays.copyOf(v, 5)); // [4]: approved by
				default -> throw new IllegalArgumentException("Bad line: " + l);
			}
		}
		var s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
		s.createContext("/", StubServer::handle);
		s.start();
		System.out.println("StubServer listening on 127.0.0.1:" + s.getAddress().getPort());
		System.out.flush();
	}

	static synchronized void handle(HttpExchange x) throws IOException {
		try {
			var hd = x.getRequestHeaders();
			String path = x.getRequestURI().getPath(), ct = hd.getFirst("Content-Type"), host = hd.getFirst("Host");
			byte[] body = x.getRequestBody().readAllBytes();
			var p = form(x.getRequestURI().getRawQuery());
			if (ct == null || !ct.startsWith("multipart/")) p.putAll(form(new String(body, UTF_8)));
			if (path.startsWith(API + "photo/")) send(x, 200, "image/jpeg", photos.get(path.substring(28)));
			else if (path.equals(API + "upload_photo")) send(x, 200, JSON, upload(ct, body, host));
			else if (path.startsWith(API)) send(x, 200, JSON, api(path.substring(22), p, host));
			else send(x, 200, "text/html; charset=utf-8", path.startsWith("/app_kepeg_mobile/") ? page(path.substring(18), host) : null);
		} catch (RuntimeException e) {
			send(x, 400, "text/plain", "Bad request: " + e);
		}
	}

	static void send(HttpExchange x, int code, String type, Object r) throws IOException {
		byte[] b = r instanceof String s ? s.getBytes(UTF_8) : (byte[]) r;
		if (b == null) { code = 404; type = "text/plain"; b = "Not found".getBytes(); }
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static String api(String c, Map<String, String> p, String host) {
		String[] e = emps.get(p.get("pgw_id"));
		String t = p.get("type"), d = p.get("date");
		if (c.matches("check_absen|presence.*") && !t.matches("[01]")) throw new IllegalArgumentException("type");
		switch (c) {
		case "login": {
			e = user(p.get("username"), p.get("password"));
			if (e == null) return "{\"stts\":0}";
			String s = "{\"stts\":1";
			// without a photo of its own, an employee's photo is the one the upload will store
			if (e[9].isEmpty()) e[9] = "http://" + host + API + "photo/" + e[0];
			for (int i = 0; i < K.length; i++) s += ",\"" + K[i] + "\":" + (i == 0 || i == 1 || i == 5 ? e[i] : q(e[i]));
			return s + "}";
		}
		case "history": {
			String k = p.get("pgw_id") + "|" + LocalDate.parse(d) + "|", s = "";
			for (String n : new String[] {"masuk", "pulang"}) {
				String[] r = presence.getOrDefault(k + n, new String[] {"", "", "", null, "0", null});
				s += ",\"absen_" + n + "\":" + q(r[3]) + ",\"media_" + n + "\":" + r[4] + ",\"kelainan_" + n + "\":" + q(r[5]);
			}
			return "{" + s.substring(1) + "}";
		}
		case "check_absen": {
			d = LocalDate.parse(d) + "";
			if (e == null) return r(98, "Pegawai tidak ditemukan");
			String lim = e[t.equals("1") ? 10 : 11], n = "absen " + name(t);
			if (LocalTime.now().isAfter(LocalTime.parse(lim))) return r(99, "Batas " + n + " (" + lim + ") sudah lewat");
			return presence.containsKey(e[0] + "|" + d + "|" + name(t)) ? r(1, "Sudah " + n + " " + d) : r(0, "Belum " + n + " " + d);
		}
		case "distance": {
			String[] o = e == null ? null : offices.get(e[5]);
			if (o == null) return js("ket", q("Kantor pegawai tidak ditemukan"), "valid", 0);
			double a = rad(p.get("lat")), b = rad(o[2]), g = rad(o[3]) - rad(p.get("lng"));
			double m = 2 * 6371000 * Math.asin(Math.sqrt(Math.pow(Math.sin((b - a) / 2), 2) + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(g / 2), 2)));
			return js("ket", q("Jarak ke " + o[1] + ": " + Math.round(m) + " m"), "valid", m <= Double.parseDouble(o[4]) ? 1 : 0);
		}
		case "anomaly": {
			var j = new StringJoiner(",", "{\"data\":[", "]}");
			anomalies.forEach((k, v) -> j.add(js("kode_kelainan", q(k), "nama_kelainan", q(v))));
			return j.toString();
		}
		case "presence_office":
		case "presence_out_office": {
			boolean in = c.equals("presence_office");
			String a = in ? null : anomalies.get(p.get("kode_kelainan")), now = String.format("%tT", LocalTime.now());
			if (e == null || !in && a == null) return js("status", 0, "keterangan", q("Pegawai atau kode kelainan tidak dikenal"));
			d = LocalDate.now() + "";
			presence.put(e[0] + "|" + d + "|" + name(t), new String[] {e[0], d, t, now, in ? "1" : "2", a});
			return js("status", 1, "keterangan", q(now));
		}
		case "change_password": {
			String n = p.get("new_password");
			if (n.isEmpty()) throw new IllegalArgumentException("new_password");
			if (e == null || !e[13].equals(p.get("old_password"))) return r(0, "Password lama salah");
			e[13] = n;
			return r(1, "Password berhasil diubah");
		}
		case "approve_check": {
			String[] s = state(period(p));
			return r(s[0], s[1]);
		}
		case "approve_close": {
			String k = period(p), u = p.get("username");
			String[] s = state(k);
			if (user(u, p.get("password")) == null) return r(99, "Username atau password salah");
			if (!s[0].equals("1")) return r(s[0], s[1]);
			salary.get(k)[3] = "1";
			salary.get(k)[4] = u;
			return r(1, "Gaji periode " + k + " berhasil disetujui oleh " + u);
		}
		}
		return null;
	}

	static String upload(String ct, byte[] body, String host) {
		String b = ct.replaceAll("(?s).*boundary=\"?([^\";]+).*", "$1"), id = null;
		byte[] file = null;
		// ISO-8859-1 maps bytes 1:1 to chars, so this is binary-safe
		for (String s : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + b))) {
			int i = s.indexOf("\r\n\r\n");
			if (i < 0) continue;
			String h = s.substring(0, i), v = s.substring(i + 4);
			if (h.contains(" name=\"pgw_id\"")) id = v.trim();
			if (h.contains(" name=\"file_photo\"") && h.contains("filename=")) file = v.getBytes(ISO_8859_1);
		}
		String[] e = emps.get(id);
		if (e == null || file == null || file.length == 0) return r(0, "Pegawai atau file foto tidak ditemukan");
		photos.put(id, file);
		e[9] = "http://" + host + API + "photo/" + id;
		return r(1, "Foto berhasil diunggah");
	}

	static String page(String c, String host) {
		String k = c.replaceAll(".*/", ""), kind = c.replaceAll("\\d+$", "");
		String[] e = emps.get(k), s = salary.get(k), o = e == null ? null : offices.get(e[5]);
		if (kind.endsWith("/") && (kind.startsWith("Acc") ? s : e) == null) return null;
		String t = e == null ? "" : e[2], b = "", off = o == null ? "-" : o[1];
		switch (kind) {
		case "Infoperusahaan/Infoaplikasi" -> {
			t = "Aplikasi Kepegawaian - Kantor";
			for (String[] f : offices.values()) b += tr(f[1], f[2] + ", " + f[3], "radius " + f[4] + " m");
		}
		case "Accdireksi/infogaji_fordireksi" -> {
			t = "Info Gaji";
			for (String g : salary.keySet()) b += "<p><a href=\"http://" + h(host) + "/app_kepeg_mobile/" + c + "/" + h(g)
					+ "\">" + h(g) + "</a>: " + h(state(g)[1]) + "</p>";
		}
		case "Accdireksi/infogaji_fordireksi/" -> {
			t = "Gaji " + s[0];
			b = tr("Jumlah pegawai", s[1]) + tr("Ditutup", yn(s[2])) + tr("Disetujui", yn(s[3]));
		}
		case "Biodata/data_diri/" -> b = tr("NUP", e[1]) + tr("Nama", e[2]) + tr("Jabatan", e[7])
				+ tr("Departemen", e[8]) + tr("Cabang", e[6]) + tr("Kantor", off);
		case "Biodata/data_arsip/" -> b = e[9].isEmpty() || e[9].contains(API) && !photos.containsKey(k) ? "<p>Belum ada foto pegawai.</p>"
				: "<img src=\"" + h(e[9]) + "\" alt=\"Foto\">";
		case "Infoabsen/info_absen/" -> {
			for (String[] r : presence.values()) if (r[0].equals(e[0]))
				b += tr(r[1], name(r[2]), r[3], r[4].equals("1") ? "Kantor" : "Luar kantor", r[5] == null ? "-" : r[5]);
			b = b.isEmpty() ? "<p>Belum ada data absensi.</p>" : tr("Tanggal", "Absen", "Jam", "Media", "Kelainan") + b;
		}
		case "Infoperusahaan/info/" -> b = "<p>Jadwal absen Anda:</p>" + tr("Batas masuk", e[10])
				+ tr("Batas pulang", e[11]) + tr("Kantor", off);
		default -> b = null;
		}
		if (b == null) return null;
		b = b.replaceFirst("<tr>", "<table><tr>") + (b.contains("<tr>") ? "</table>" : "");
		return "<!DOCTYPE html><meta charset=\"utf-8\"><title>" + h(t) + "</title><h1>" + h(t) + "</h1>" + b;
	}

	static String[] state(String k) {
		String[] s = salary.get(k);
		String m = "Gaji periode " + k;
		if (s == null || s[1].equals("0")) m = "98|Data gaji periode " + k + " tidak ada";
		else if (!s[2].equals("1")) m = "97|" + m + " belum ditutup";
		else if (s[3].equals("1")) m = "0|" + m + " sudah disetujui" + (s[4] != null ? " oleh " + s[4] : "");
		else m = "1|" + m + " siap disetujui";
		return m.split("\\|", 2);
	}

	static String[] user(String u, String pw) {
		for (String[] e : emps.values()) if (e[12].equals(u) && e[13].equals(pw)) return e;
		return null;
	}

	static String period(Map<String, String> p) {
		return String.format("%d%02d", Integer.parseInt(p.get("year")), Integer.parseInt(p.get("month")));
	}

	static double rad(String s) { return Math.toRadians(Double.parseDouble(s)); }

	static String name(String t) { return t.equals("1") ? "masuk" : "pulang"; }

	static String yn(String v) { return v.equals("1") ? "Ya" : "Tidak"; }

	static String r(Object n, String m) { return js("stts", n, "pesan", q(m)); }

	static String js(String a, Object x, String b, Object y) { return "{\"" + a + "\":" + x + ",\"" + b + "\":" + y + "}"; }

	static String q(String s) {
		if (s == null) return "null";
		String b = "\"";
		for (char c : s.toCharArray()) b += c < 32 || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : c;
		return b + "\"";
	}

	static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String tr(String... v) {
		String b = "<tr>";
		for (String s : v) b += "<td>" + h(s) + "</td>";
		return b + "</tr>";
	}

	static Map<String, String> form(String s) {
		var m = new HashMap<String, String>();
		if (s != null) for (String kv : s.split("&")) {
			String[] a = kv.split("=", 2);
			m.put(URLDecoder.decode(a[0], UTF_8), URLDecoder.decode(a.length > 1 ? a[1] : "", UTF_8));
		}
		return m;
	}
}
