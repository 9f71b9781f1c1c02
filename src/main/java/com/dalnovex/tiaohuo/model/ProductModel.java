/*
 * Holds one product's fields as strings and builds lists of them from two JSON reply shapes. parse
 * unwraps a success-typed envelope whose "content" holds a page object, whose own "content" holds
 * the product array. parseScan reads a top-level "products" array instead. Both return a list that
 * is empty rather than null when keys are missing or the text is not valid JSON. parse fills every
 * field with a default when its key is absent, while parseScan reads only a few fields.
 */
package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field, including price, stock, sales and hits, is kept as the text the server sent, so
 * callers must convert numbers themselves.
 */
public class ProductModel implements Serializable {

    private String id;
    private String createDate;
    private String fullName;
    private String medium;
    private String price;
    private String marketPrice;
    private String specification_value;
    private String stock;
    private String sales;
    private String hits;
    private String unit;

    /**
     * Set to true by parse and to false by parseScan, so it records which of the two parsers built
     * the object.
     */
    private boolean showImg;

    public boolean isShowImg() {
        return showImg;
    }

    public void setShowImg(boolean showImg) {
        this.showImg = showImg;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public void setMarketPrice(String marketPrice) {
        this.marketPrice = marketPrice;
    }

    public String getSpecification_value() {
        return specification_value;
    }

    public void setSpecification_value(String specification_value) {
        this.specification_value = specification_value;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getSales() {
        return sales;
    }

    public void setSales(String sales) {
        this.sales = sales;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }



    /**
     * Example: {"type":"success","content":{"content":[{"id":"7","stock":null}]}} gives one
     * product with id "7", price "0", stock "0", fullName "" and showImg true.
     */
    public static List<ProductModel> parse(String json) {
        List<ProductModel> info = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A type that is any other value, or missing, skips all parsing and returns the empty
            // list. The comparison is exact and case-sensitive.
            if (jsonObject.has("type")
                    && jsonObject.getString("type").equals("success")) {
                if (jsonObject.has("content")) {
                    // Each content level is read as text and parsed again, so the page object and
                    // then the array are rebuilt from their string form.
                    String content = jsonObject.getString("content");
                    JSONObject page = new JSONObject(content);
                    if (page.has("content")) {
                        content = page.getString("content");
                        JSONArray array = new JSONArray(content);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject productObject = array.getJSONObject(i);
                            ProductModel product = new ProductModel();
                            // Every key is checked before it is read. Absent text fields default
                            // to "", while absent price, stock, sales and hits default to "0".
                            if (productObject.has("id")) {
                                product.setId(productObject.getString("id"));
                            } else {
                                product.setId("");
                            }
                            if (productObject.has("createDate")) {
                                product.setCreateDate(productObject.getString("createDate"));
                            } else {
                                product.setCreateDate("");
                            }
                            if (productObject.has("fullName")) {
                                product.setFullName(productObject.getString("fullName"));
                            } else {
                                product.setFullName("");
                            }
                            if(productObject.has("medium")){
                                product.setMedium(productObject.getString("medium"));
                            }else {
                                product.setMedium("");
                            }
                            if (productObject.has("price")) {
                                product.setPrice(productObject.getString("price"));
                            } else {
                                product.setPrice("0");
                            }
                            if (productObject.has("marketPrice")) {
                                product.setMarketPrice(productObject.getString("marketPrice"));
                            } else {
                                product.setMarketPrice("");
                            }
                            if (productObject.has("specification_value")) {
                                product.setSpecification_value(productObject.getString("specification_value"));
                            } else {
                                product.setSpecification_value("");
                            }
                            if (productObject.has("stock")) {
                                // A stock value that reads back as the text "null" is stored as
                                // "0", the same as a missing key.
                                if(productObject.getString("stock").equals("null")){
                                    product.setStock("0");
                                }else {
                                    product.setStock(productObject.getString("stock"));
                                }
                            } else {
                                product.setStock("0");
                            }
                            if (productObject.has("sales")) {
                                product.setSales(productObject.getString("sales"));
                            } else {
                                product.setSales("0");
                            }
                            if (productObject.has("hits")) {
                                product.setHits(productObject.getString("hits"));
                            } else {
                                product.setHits("0");
                            }
                            if (productObject.has("unit")) {
                                product.setUnit(productObject.getString("unit"));
                            } else {
                                product.setUnit("");
                            }
                            product.setShowImg(true);
                            info.add(product);
                        }
                    }
                    // Also reached when the page has no inner "content", which yields an empty
                    // list.
                    return info;
                }
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return info;
        }
    }

    /**
     * Reads a flat reply whose "products" key holds the array, with no "type" check. Only id,
     * fullName, price, marketPrice and unit are filled, so createDate, medium,
     * specification_value, stock, sales and hits stay null.
     */
    public static List<ProductModel> parseScan(String json) {
        List<ProductModel> info = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("products")) {
                String content = jsonObject.getString("products");
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject productObject = array.getJSONObject(i);
                    ProductModel product = new ProductModel();
                    if (productObject.has("id")) {
                        product.setId(productObject.getString("id"));
                    } else {
                        product.setId("");
                    }

                    if (productObject.has("fullName")) {
                        product.setFullName(productObject.getString("fullName"));
                    } else {
                        product.setFullName("");
                    }

                    if (productObject.has("price")) {
                        product.setPrice(productObject.getString("price"));
                    } else {
                        // Unlike parse, a missing price defaults to "" rather than "0".
                        product.setPrice("");
                    }
                    if (productObject.has("marketPrice")) {
                        product.setMarketPrice(productObject.getString("marketPrice"));
                    } else {
                        product.setMarketPrice("");
                    }
                    if (productObject.has("unit")) {
                        product.setUnit(productObject.getString("unit"));
                    } else {
                        product.setUnit("");
                    }
                    product.setShowImg(false);
                    info.add(product);
                }
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return info;
        }
    }
}
