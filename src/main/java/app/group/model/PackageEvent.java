/*
 * Models one tracking event of a package and classifies it into an EventType by matching
 * Portuguese and English carrier texts. The first constructor cleans the location and picks a rule
 * set from the owning PackageModel's carrier status or tracking code. It may also rewrite details
 * or mark that model delivered. The second constructor rebuilds an event from a stored map whose
 * key is the timestamp in milliseconds, and toMap writes the short keys it reads, leaving the
 * timestamp to the caller. Both constructors compute displayDetails once from status and details,
 * and events order and compare by timestamp only.
 */
package app.group.model;

import android.text.TextUtils;

import app.text.TextHelpers;
import app.tracking2.PackageUtils;
import app.util.maps.MapReader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static app.group.model.PackageEvent.EventType.*;

public class PackageEvent extends BaseModel implements Comparable {
    /**
     * The first constructor turns a null argument into an empty string.
     */
    public final String fullDescription;
    public final Date timestamp;
    public final String location;

    /**
     * Computed once in each constructor by formatDetails, so later changes to details or status do
     * not update it; being transient, serializers that honour the modifier skip it.
     */
    public final transient String displayDetails;

    /**
     * Not final because the first constructor may replace it, with the raw full description for SY
     * codes or with text cut out of the full description.
     */
    public String details;

    /**
     * Public and mutable; read it through getStatus, which turns a null into UNKNOWN.
     */
    public EventType status;

    /**
     * packageModel must be non-null: its status and tracking code choose the rule set, and for SY
     * delivery texts this constructor sets its isDelivered flag.
     */
    public PackageEvent(Date timestamp, String location, String fullDescription, String details, PackageModel packageModel) {
        this.timestamp = timestamp;

        String sanitizedLocation;
        if (TextUtils.isEmpty(location)) {
            sanitizedLocation = "";
        } else {
            // Example: " Curitiba / PR " becomes "Curitiba/PR", and "Curitiba/" becomes
            // "Curitiba"; when a trailing slash is cut, inner separators are left as they are.
            String trimmedLocation = location.trim();
            // drop a trailing slash, otherwise tighten " / " separators
            sanitizedLocation = trimmedLocation.endsWith("/")
                    ? trimmedLocation.substring(0, trimmedLocation.length() - 1)
                    : trimmedLocation.replace(" / ", "/");
        }
        this.location = sanitizedLocation;
        this.fullDescription = (fullDescription == null) ? "" : fullDescription;
        this.details = (details == null) ? "" : details;

        // UNKNOWN remains only when no branch below matches; branches are tried in order, so a
        // text containing several phrases gets the type of the first one.
        EventType eventType = UNKNOWN;

        String lowerDescription = this.details.toLowerCase();
        String lowerFullDescription = this.fullDescription.toLowerCase();

        // Wish rules need an exact match on the whole lower-cased full description, so a text such
        // as "in transit" stays UNKNOWN.
        if (packageModel.status == PackageModel.PackageStatus.WISH) {
            switch (lowerFullDescription) {
                case "transit":
                    eventType = FORWARDED;
                    break;

                case "delivered":
                    eventType = DELIVERED;
                    break;

                case "info_received":
                    eventType = POSTED;
                    break;
            }
        } else if (packageModel.status == PackageModel.PackageStatus.SEQUOIA) {
            // Sequoia rules read details rather than the full description and fall back to
            // FORWARDED, so these events are never UNKNOWN.
            switch (lowerDescription) {
                case "em transferência":
                    eventType = FORWARDED;
                    break;

                case "recepção na transportadora":
                    eventType = WITH_TRANSPORT_SERVICE;
                    break;

                case "entregue":
                    eventType = DELIVERED;
                    break;

                case "em processo de entrega":
                    eventType = IN_DELIVERY;
                    break;

                default:
                    eventType = FORWARDED;
                    break;
            }
        } else if (packageModel.status == PackageModel.PackageStatus.SEQUOIA_TEXLOG) {
            // Texlog rules also read details; only "entrega realizada" anywhere or exactly "envio
            // em rua" escape the FORWARDED fallback.
            if (lowerDescription.contains("entrega realizada")) {
                eventType = DELIVERED;
            } else if (lowerDescription.equals("envio em rua")) {
                eventType = IN_DELIVERY;
            } else {
                // "a caminho", "envio encaminhado" and anything else
                eventType = FORWARDED;
            }
        } else if (PackageUtils.isSyCode(packageModel.trackingCode)) {
            // SY codes
            if (lowerFullDescription.contains("out for delivery, the end of tracking")) {
                // For SY codes the raw full description becomes details and the owning model is
                // marked delivered here. An SY event matching neither phrase stays UNKNOWN,
                // because the Portuguese phrases below are never tried for these codes.
                this.details = fullDescription;
                packageModel.isDelivered = true;

                eventType = DELIVERED;
            } else if (lowerFullDescription.contains("arrived in transit country")) {
                this.details = fullDescription;
                eventType = RECEIVED;
            }
        } else if (lowerFullDescription.contains("logradouro com numeração irregular")) {
            eventType = IRREGULAR_NUMBERING;
        } else if (lowerFullDescription.equals("objeto postado")) {
            // Exact match, unlike most tests here, so longer posting texts fall through to later
            // phrases such as "postado após o horário limite da unidade".
            eventType = POSTED;
        } else if (lowerFullDescription.contains("fiscaliza")) {
            // inspection
            if (!lowerFullDescription.contains("não foi autorizada")) {
                // Order: "não foi autorizada" already gave INSPECTION_DENIED; here "finaliza" and
                // then "anvisa" are tried. Only after them does "apreendido" in details give
                // INSPECTION_DENIED, then "exército" gives INSPECTION_ARMY, else plain INSPECTION.
                if (lowerFullDescription.contains("finaliza")) {
                    eventType = INSPECTION_FINISHED;
                } else if (lowerFullDescription.contains("anvisa")) {
                    eventType = INSPECTION_ANVISA;
                } else {
                    if (!lowerDescription.contains("apreendido")) {
                        if (lowerFullDescription.contains("exército")) {
                            eventType = INSPECTION_ARMY;
                        } else {
                            eventType = INSPECTION;
                        }
                    } else {
                        eventType = INSPECTION_DENIED;
                    }
                }
            } else {
                eventType = INSPECTION_DENIED;
            }
        } else if (lowerFullDescription.contains("entregue")) {
            eventType = DELIVERED;
        } else if (lowerFullDescription.contains("saiu para entrega")) {
            eventType = IN_DELIVERY;
        } else if (lowerFullDescription.contains("carteiro não atendido")) {
            // Example: "Carteiro não atendido - Ausente" with empty details gives details
            // "Ausente". The split uses the original text, so case is kept, and only the part
            // between the first and second " - " is taken.
            if (lowerFullDescription.contains(" - ") && TextUtils.isEmpty(this.details)) {
                this.details = fullDescription.split(" - ")[1];
            }

            eventType = UNATTENDED;
        } else if (lowerFullDescription.contains("encaminhado") || lowerFullDescription.contains("objeto em trânsito")) {
            eventType = FORWARDED;
        } else if (lowerFullDescription.contains("recebido")) {
            if (lowerFullDescription.contains("danificada")) {
                // "danificada" is tested before "brasil", so a damaged item received in Brazil is
                // RECEIVED_DAMAGED.
                eventType = RECEIVED_DAMAGED;
            } else if (lowerFullDescription.contains("brasil")) {
                // Received in brasil
                eventType = RECEIVED_BRAZIL;
            } else if (lowerFullDescription.contains("na unidade de exportação no país de origem")) {
                eventType = RECEIVED_EXPORT_UNIT_ORIGIN_COUNTRY;
            } else {
                eventType = RECEIVED;
            }
        } else if (lowerFullDescription.contains("objeto ainda não chegou")) {
            eventType = NOT_ARRIVE;
        } else if (lowerFullDescription.contains("objeto roubado")) {
            eventType = STOLEN;
        } else if (lowerFullDescription.contains("objeto aguardando retirada")) {
            eventType = MUST_COLLECT;
        } else if (lowerFullDescription.contains("objeto devolvido")) {
            if (lowerFullDescription.contains("ao país de origem")) {
                eventType = RETURNED_COUNTRY;
            } else {
                eventType = RETURNED;
            }
        } else if (lowerFullDescription.contains("aguardando confirmação de pagamento pela operadora")) {
            eventType = WAITING_PAYMENT_CONFIRMATION;
        } else if (lowerFullDescription.contains("aguardando pagamento")) {
            eventType = WAITING_PAYMENT;
        } else if (lowerFullDescription.contains("prazo de pagamento encerrado")) {
            eventType = PAYMENT_DEADLINE;
        } else if (lowerFullDescription.contains(" - entrega não realizada")) {
            // example: Mudou-se - entrega não realizada
            if (TextUtils.isEmpty(lowerDescription)) {
                // Runs only when details are empty and splits the lower-cased text: "Mudou-se -
                // entrega não realizada" gives "mudou-se", then "Mudou-se" with only the first
                // letter raised.
                final String firstBlock = lowerFullDescription.split(" - ")[0];
                this.details = String.valueOf(firstBlock.charAt(0)).toUpperCase() + firstBlock.substring(1);
            }

            eventType = DELIVERY_FAILED;
        } else if (lowerFullDescription.contains("liberado sem tributação")) {
            // Details decide between the two no-tribute types: "aguardando pagamento" there gives
            // WAITING_PAYMENT_NO_TRIBUTES.
            if (lowerDescription.contains("aguardando pagamento")) {
                eventType = WAITING_PAYMENT_NO_TRIBUTES;
            } else {
                eventType = NO_TRIBUTES;
            }
        } else if (lowerFullDescription.contains("pagamento confirmado")) {
            // the payment was confirmed
            eventType = PAYMENT_CONFIRMED;
        } else if (lowerFullDescription.contains("destinatário recusou o objeto")) {
            eventType = USER_REFUSED;
        } else if (lowerFullDescription.contains("devolução autorizada pela receita federal")) {
            eventType = AUTHORIZED_RETURN;
        } else if (lowerFullDescription.contains("postado após o horário limite da unidade")) {
            eventType = POSTED_AFTER_MAX_TIME;
        } else if (lowerFullDescription.contains("objeto não localizado no fluxo postal")) {
            eventType = NOT_FOUND_ON_FLOW;
        }

        this.status = eventType;
        // formatDetails reads status and details, so it runs last, after both are settled.
        this.displayDetails = formatDetails();
    }

    /**
     * The timestamp argument is the map key in milliseconds, as written by PackageModel.toMap; a
     * non-numeric key throws NumberFormatException.
     */
    public PackageEvent(String timestamp, Map<String, Object> value) {
        this.timestamp = new Date(Long.parseLong(timestamp));
        this.location = MapReader.readString(value, "l", "location");
        // Objects.toString turns a missing details value into an empty string, so formatDetails
        // can call indexOf on it.
        this.details = Objects.toString(MapReader.readString(value, "d", "details"), "");
        this.fullDescription = MapReader.readString(value, "cd", "completeDescription");

        long eventType = 0L;

        // "et" wins when both keys exist. The value must be a Long, or the cast throws
        // ClassCastException; 0, which is UNKNOWN, is used when neither key exists.
        if (value.containsKey("et")) {
            eventType = (Long) value.get("et");
        } else if (value.containsKey("eventType")) {
            eventType = (Long) value.get("eventType");
        }

        // Linear search by stored code; a code no constant has, such as 99, leaves status null,
        // and the check below turns it into UNKNOWN.
        for (EventType type : EventType.values()) {
            if (type.code == eventType) {
                this.status = type;
                break;
            }
        }

        if (this.status == null) {
            this.status = EventType.UNKNOWN;
        }

        this.displayDetails = formatDetails();
    }

    /**
     * Omits empty text fields and always writes the numeric status code under "et"; the timestamp
     * is left out because the caller uses it as the map key.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        if (!TextUtils.isEmpty(this.location)) map.put("l", location);
        if (!TextUtils.isEmpty(this.details)) map.put("d", details);
        if (!TextUtils.isEmpty(this.fullDescription)) map.put("cd", fullDescription);

        map.put("et", status.code);

        return map;
    }

    /**
     * Final, so calls from the constructors can't reach a subclass override. Only FORWARDED events
     * are rewritten: the text from "ara Unidade" (or, if that is absent, "ara País") is kept and
     * prefixed with "P". Example: "De Unidade de Tratamento em X para Unidade de Distribuição em
     * Y" gives "Para Unidade de Distribuição em Y". Other details are returned unchanged.
     */
    public final String formatDetails() {
        if (status == FORWARDED) {
            final String untilUnit = "ara Unidade";
            final String untilCountry = "ara País";

            int index = details.indexOf(untilUnit);
            index = (index == -1) ? details.indexOf(untilCountry) : index;

            if (index != -1) {
                String remaining = details.substring(index);
                return TextHelpers.newBuilderFromString("P").append(remaining).toString();
            }
        }

        return details;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by timestamp in milliseconds, oldest first, which is how PackageModel sorts its
        // events; a non-PackageEvent argument throws ClassCastException.
        PackageEvent newModel = (PackageEvent) o;
        return Long.compare(timestamp.getTime(), newModel.timestamp.getTime());
    }

    @Override
    public boolean equals(Object o) {
        // equality check based on dates
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageEvent that = (PackageEvent) o;

        // Both Calendars use the default time zone and locale, so events at the same instant are
        // equal whatever their text, location or status.
        java.util.Calendar c1 = java.util.GregorianCalendar.getInstance();
        c1.setTime(this.timestamp);
        java.util.Calendar c2 = java.util.GregorianCalendar.getInstance();
        c2.setTime(that.timestamp);

        return c1.equals(c2);
    }

    @Override
    public int hashCode() {
        // Hashes only the timestamp, in step with equals comparing instants.
        return Objects.hash(timestamp);
    }

    public EventType getStatus() {
        // Repairs a null status, such as one set directly on the public field, to UNKNOWN before
        // returning it.
        if (this.status == null) {
            this.status = UNKNOWN;
        }

        return this.status;
    }

    /**
     * Each code is the persisted value written and read under "et"; changing a code makes stored
     * events map to another type or to UNKNOWN, while the order of the constants does not affect
     * storage.
     */
    public enum EventType {
        UNKNOWN(0),

        IN_DELIVERY(1),
        DELIVERED(2),
        FORWARDED(3),
        RECEIVED_BRAZIL(4),

        INSPECTION(5),
        INSPECTION_FINISHED(6),
        INSPECTION_ANVISA(7),
        INSPECTION_DENIED(8),

        POSTED(9),
        RECEIVED(10),

        NOT_ARRIVE(11),
        STOLEN(12),
        MUST_COLLECT(13),
        RECEIVED_DAMAGED(14),
        RETURNED(15),
        RETURNED_COUNTRY(16),
        RECEIVED_EXPORT_UNIT_ORIGIN_COUNTRY(17),
        WAITING_PAYMENT(18),
        USER_REFUSED(19),
        AUTHORIZED_RETURN(20),
        INSPECTION_ARMY(21),
        PAYMENT_CONFIRMED(22),
        WAITING_PAYMENT_NO_TRIBUTES(23),
        NO_TRIBUTES(24),
        POSTED_AFTER_MAX_TIME(25),
        WAITING_PAYMENT_CONFIRMATION(26),
        UNATTENDED(27),
        NOT_FOUND_ON_FLOW(28),
        WITH_TRANSPORT_SERVICE(29),
        PAYMENT_DEADLINE(30),
        DELIVERY_FAILED(31),
        IRREGULAR_NUMBERING(32);

        public final int code;

        EventType(int code) {
            this.code = code;
        }
    }
}
