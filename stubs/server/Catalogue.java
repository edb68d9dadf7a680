// Stand-in for the app's own API server's decorations catalogue (GET /api/v4/decorations), which
// can't be had here. The catalogue is built on each request from the pack files in <data>/decorations:
//
//   <section>/<group id>_<name>/                 section: filters, frames, hearts, packs
//       group.properties   optional: JSON fields of the group to set (title, decoration_pack, is_purchasable, ...)
//       preview.png        preview_icon;  store.png: store_icon;  card*.png: preview_cards
//       <item id>_<name>/  an item (not in packs)
//           item.properties  optional: JSON fields of the item to set (text_color, typeface, heart_type, ...)
//           preview.png      preview_icon
//           image.png        image (filter overlay, frame top, heart texture)
//           bottom.png       bottom_image (frames)
//           shader.glsl      shader (hearts), sent XORed with the app's key and Base64
//
// Versions are file times in seconds (a changed file raises them), sizes are the file lengths, and the
// catalogue version is the newest time of anything in the folder. Files are served from
// https://storage.example/decorations/...
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class Catalogue {

	/** The key DecorationsParser XORs the shader with. */
	private static final byte[] SHADER_KEY = ":LKJlkJl;klk:L:NI*O&BO&BlB&l&*l&*l*V^L&c5:O$^B4v54CW4wxl89;Pp0.0-.iu6Rt5Cr3rlI&V^l7IV%IV&lvIlIV&LV".getBytes(StandardCharsets.ISO_8859_1);
	private static final String[] SECTIONS = {"filters", "frames", "hearts", "packs"};

	private final Server server;
	private final File root;
	private int catalogueVersion = 1;

	Catalogue(Server server) {
		this.server = server;
		this.root = new File(server.dataDir, "decorations");
	}

	Map<String, Object> build() throws IOException {
		Map<String, Object> data = Server.map();
		data.put("version", 0);
		touch(root);
		for (String section : SECTIONS) {
			List<Object> groups = new ArrayList<Object>();
			File sectionDir = new File(root, section);
			touch(sectionDir);
			int sort = 0;
			for (File dir : numbered(sectionDir)) groups.add(group(section, dir, ++sort));
			data.put(section, groups);
		}
		data.put("version", catalogueVersion);
		return data;
	}

	private Map<String, Object> group(String section, File dir, int sort) throws IOException {
		Properties props = properties(new File(dir, "group.properties"));
		long id = id(dir);
		long pack = Long.parseLong(props.getProperty("decoration_pack", section.equals("packs") ? Long.toString(id) : "0"));
		Map<String, Object> g = Server.map("id", id, "sort_order", sort, "name", name(dir), "title", name(dir),
				"version", 1, "is_expanded", false, "is_purchasable", false, "is_new", false, "is_hidden", false,
				"decoration_pack", pack);
		int version = version(dir);
		File preview = new File(dir, "preview.png");
		if (preview.isFile()) {
			g.put("preview_icon", fileUrl(preview));
			g.put("preview_icon_version", version(preview));
		}
		File store = new File(dir, "store.png");
		if (store.isFile()) g.put("store_icon", fileUrl(store));
		List<Object> previewCards = new ArrayList<Object>();
		for (File f : sorted(dir)) {
			if (f.getName().startsWith("card") && f.getName().endsWith(".png")) previewCards.add(Server.map("image", fileUrl(f)));
			if (f.isFile()) version = Math.max(version, version(f));
		}
		if (!previewCards.isEmpty()) g.put("preview_cards", previewCards);
		g.put("version", version);
		if (!section.equals("packs")) {
			List<Object> items = new ArrayList<Object>();
			int itemSort = 0;
			for (File itemDir : numbered(dir)) items.add(item(section, itemDir, ++itemSort, pack));
			g.put("items", items);
		}
		put(g, props);
		return g;
	}

	private Map<String, Object> item(String section, File dir, int sort, long pack) throws IOException {
		long first = Long.MAX_VALUE, last = dir.lastModified();
		int version = version(dir);
		for (File f : sorted(dir)) {
			first = Math.min(first, f.lastModified());
			last = Math.max(last, f.lastModified());
			version = Math.max(version, version(f));
		}
		if (first == Long.MAX_VALUE) first = last;
		Map<String, Object> item = Server.map("id", id(dir), "name", name(dir), "sort_order", sort, "version", version,
				"available", true, "is_free", pack == 0, "log_in_to_unlock", false,
				"decoration_packs", pack == 0 ? new long[0] : new long[] {pack},
				"created_on", Server.date(first), "updated_on", Server.date(last), "watermark_id", 0, "watermark_position", 0);
		image(item, "preview_icon", new File(dir, "preview.png"));
		image(item, "image", new File(dir, "image.png"));
		if (section.equals("frames")) {
			image(item, "bottom_image", new File(dir, "bottom.png"));
			item.put("text_color", 0xFFFFFFFF);
			item.put("text_shadow_color", 0xFF000000);
			item.put("text_shadow_radius", 2.0);
			item.put("text_shadow_type", "stroke");
			item.put("typeface", "default");
			item.put("text_style", "normal");
		} else if (section.equals("hearts")) {
			item.put("heart_type", "flesh");
			File shader = new File(dir, "shader.glsl");
			if (shader.isFile()) {
				byte[] src = Files.readAllBytes(shader.toPath());
				for (int i = 0; i < src.length; i++) src[i] ^= SHADER_KEY[i % SHADER_KEY.length];
				item.put("shader", Base64.getEncoder().encodeToString(src));
			}
		}
		put(item, properties(new File(dir, "item.properties")));
		return item;
	}

	/** url, url_version and url_size fields of one PNG (e.g. image, image_version, image_size). */
	private void image(Map<String, Object> item, String field, File file) {
		if (!file.isFile()) return;
		String prefix = field.equals("preview_icon") ? "preview_icon" : field;
		item.put(prefix, fileUrl(file));
		item.put(prefix + "_version", version(file));
		item.put(prefix + "_size", file.length());
	}

	/** Property values as JSON: true/false as booleans, numbers as numbers, the rest as text. */
	private static void put(Map<String, Object> json, Properties props) {
		for (String key : props.stringPropertyNames()) {
			String v = props.getProperty(key).trim();
			Object value = v;
			if (v.equals("true") || v.equals("false")) value = Boolean.valueOf(v);
			else if (v.matches("-?\\d+")) value = Long.parseLong(v);
			else if (v.matches("-?\\d*\\.\\d+")) value = Double.parseDouble(v);
			json.put(key, value);
		}
	}

	private Properties properties(File file) throws IOException {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			touch(file);
		}
		return props;
	}

	/** A file's time in seconds, also raising the catalogue version. */
	private int version(File f) {
		return touch(f);
	}

	private int touch(File f) {
		int v = (int) Math.max(1, f.lastModified() / 1000);
		if (f.exists()) catalogueVersion = Math.max(catalogueVersion, v);
		return v;
	}

	private String fileUrl(File f) {
		String rel = root.toURI().relativize(f.toURI()).getRawPath();
		return server.url("storage.example", "/decorations/" + rel);
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	/** Sub-folders named "<number>_<name>", by number. */
	private List<File> numbered(File dir) {
		List<File> list = new ArrayList<File>();
		for (File f : sorted(dir)) {
			if (f.isDirectory() && f.getName().matches("\\d+_.+")) {
				list.add(f);
				touch(f);
			}
		}
		list.sort((a, b) -> Long.compare(id(a), id(b)));
		return list;
	}

	private static long id(File dir) {
		return Long.parseLong(dir.getName().substring(0, dir.getName().indexOf('_')));
	}

	private static String name(File dir) {
		return dir.getName().substring(dir.getName().indexOf('_') + 1);
	}
}
