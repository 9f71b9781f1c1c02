package com.dalnovex.tiaohuo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product row built from server JSON. Every numeric value (price, stock, sales, hits) is kept
 * as a String. showImg tells callers which parser built the row: true from parse, false from
 * parseScan.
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
     * Expects an envelope whose "type" is "success" and whose "content" holds a further "content"
     * array of products. The result is never null. A wrong type, missing keys or bad JSON give an
     * empty list. If an element fails partway through, the rows added before it are still
     * returned.
     */
    public static List<ProductModel> parse(String json) {
        List<ProductModel> info = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("type")
                    && jsonObject.getString("type").equals("success")) {
                if (jsonObject.has("content")) {
                    // Reading with getString and parsing again accepts "content" whether it
                    // arrives as a nested object or as JSON text.
                    String content = jsonObject.getString("content");
                    JSONObject jsonObject1 = new JSONObject(content);
                    if (jsonObject1.has("content")) {
                        content = jsonObject1.getString("content");
                        JSONArray array = new JSONArray(content);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject cActivity = array.getJSONObject(i);
                            ProductModel list = new ProductModel();
                            if (cActivity.has("id")) {
                                list.setId(cActivity.getString("id"));
                            } else {
                                list.setId("");
                            }
                            if (cActivity.has("createDate")) {
                                list.setCreateDate(cActivity.getString("createDate"));
                            } else {
                                list.setCreateDate("");
                            }
                            if (cActivity.has("fullName")) {
                                list.setFullName(cActivity.getString("fullName"));
                            } else {
                                list.setFullName("");
                            }
                            if(cActivity.has("medium")){
                                list.setMedium(cActivity.getString("medium"));
                            }else {
                                list.setMedium("");
                            }
                            // A missing price becomes "0" here but "" in parseScan, so code that
                            // converts it to a number must handle both.
                            if (cActivity.has("price")) {
                                list.setPrice(cActivity.getString("price"));
                            } else {
                                list.setPrice("0");
                            }
                            if (cActivity.has("marketPrice")) {
                                list.setMarketPrice(cActivity.getString("marketPrice"));
                            } else {
                                list.setMarketPrice("");
                            }
                            if (cActivity.has("specification_value")) {
                                list.setSpecification_value(cActivity.getString("specification_value"));
                            } else {
                                list.setSpecification_value("");
                            }
                            // A JSON null read with getString comes back as the text "null", so it
                            // is mapped to "0". No other field gets this check, so a null price,
                            // for example, passes through as "null".
                            if (cActivity.has("stock")) {
                                if(cActivity.getString("stock").equals("null")){
                                    list.setStock("0");
                                }else {
                                    list.setStock(cActivity.getString("stock"));
                                }
                            } else {
                                list.setStock("0");
                            }
                            if (cActivity.has("sales")) {
                                list.setSales(cActivity.getString("sales"));
                            } else {
                                list.setSales("0");
                            }
                            if (cActivity.has("hits")) {
                                list.setHits(cActivity.getString("hits"));
                            } else {
                                list.setHits("0");
                            }
                            if (cActivity.has("unit")) {
                                list.setUnit(cActivity.getString("unit"));
                            } else {
                                list.setUnit("");
                            }
                            // Rows from this parser are marked to show an image, unlike scan
                            // results.
                            list.setShowImg(true);
                            info.add(list);
                        }
                    }
                    // Both exits return the same list. It is empty unless the inner "content"
                    // array was present.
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
     * Reads a top-level "products" array without checking "type". Only id, fullName, price,
     * marketPrice and unit are set. Every other field stays null, so callers must not expect the
     * defaults that parse fills in.
     */
    public static List<ProductModel> parseScan(String json) {
        List<ProductModel> info = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("products")) {
                String content = jsonObject.getString("products");
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject cActivity = array.getJSONObject(i);
                    ProductModel list = new ProductModel();
                    if (cActivity.has("id")) {
                        list.setId(cActivity.getString("id"));
                    } else {
                        list.setId("");
                    }

                    if (cActivity.has("fullName")) {
                        list.setFullName(cActivity.getString("fullName"));
                    } else {
                        list.setFullName("");
                    }

                    if (cActivity.has("price")) {
                        list.setPrice(cActivity.getString("price"));
                    } else {
                        list.setPrice("");
                    }
                    if (cActivity.has("marketPrice")) {
                        list.setMarketPrice(cActivity.getString("marketPrice"));
                    } else {
                        list.setMarketPrice("");
                    }
                    if (cActivity.has("unit")) {
                        list.setUnit(cActivity.getString("unit"));
                    } else {
                        list.setUnit("");
                    }
                    // Scan rows never show an image.
                    list.setShowImg(false);
                    info.add(list);
                }
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return info;
        }
    }
}
