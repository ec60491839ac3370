/*
 * Checks how the PackageEvent constructor classifies an event's description and details into an
 * EventType, depending on the parcel's status and tracking code. It also checks how the
 * constructor tidies the location and the details. check takes flat triples of description,
 * details and expected type, builds a new model with the given status for each triple, and
 * compares the status of the event it constructs. The other asserts cover cases where the event
 * rewrites its texts or marks its parcel.
 */
package app.group.model;

import static app.group.model.PackageEvent.EventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.group.model.PackageEvent.EventType;
import app.group.model.PackageModel.PackageStatus;

/** Classification of events into EventType from the carriers' texts. */
@RunWith(RobolectricTestRunner.class)
public class PackageEventTest {

    /**
     * Every event gets the same padded location, so the trimming and the joining around the slash
     * can be checked.
     */
    private static PackageEvent event(PackageModel m, String description, String details) {
        return new PackageEvent(new Date(), " CURITIBA / PR ", description, details, m);
    }

    /**
     * Cases are read three at a time, so a count that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException; the failure message names the description and details that
     * were tried.
     */
    private static void check(PackageStatus status, String code, Object... cases) {
        for (int i = 0; i < cases.length; i += 3) {
            PackageModel m = new PackageModel(code, "Parcel", null, "");
            m.status = status;
            assertEquals(cases[i] + " / " + cases[i + 1], cases[i + 2],
                    event(m, (String) cases[i], (String) cases[i + 1]).status);
        }
    }

    @Test
    public void correiosTextsFollowTheJourney() {
        // Both "encaminhado" and "em trânsito" give FORWARDED, and text that matches nothing falls
        // back to UNKNOWN.
        check(PackageStatus.CORREIOS, "LB123456789BR",
                "Objeto postado", "", POSTED,
                "Objeto postado após o horário limite da unidade", "", POSTED_AFTER_MAX_TIME,
                "Objeto recebido na unidade de exportação no país de origem", "", RECEIVED_EXPORT_UNIT_ORIGIN_COUNTRY,
                "Objeto recebido pelos Correios do Brasil", "", RECEIVED_BRAZIL,
                "Objeto recebido na unidade de distribuição", "", RECEIVED,
                "Objeto encaminhado", "de Unidade A para Unidade B", FORWARDED,
                "Objeto em trânsito - por favor aguarde", "", FORWARDED,
                "Objeto aguardando retirada no endereço indicado", "", MUST_COLLECT,
                "Objeto saiu para entrega ao destinatário", "", IN_DELIVERY,
                "Objeto entregue ao destinatário", "", DELIVERED,
                "Objeto ainda não chegou à unidade", "", NOT_ARRIVE,
                "Texto desconhecido", "", UNKNOWN);
        PackageModel m = new PackageModel("LB123456789BR", "Parcel", null, "");
        PackageEvent forwarded = event(m, "Objeto encaminhado", "de Unidade A para Unidade B");
        // Only the destination part of "de ... para ..." is kept, with a capital first letter.
        assertEquals("Para Unidade B", forwarded.displayDetails);
        assertEquals("CURITIBA/PR", forwarded.location);
    }

    @Test
    public void inspectionAndPaymentTexts() {
        // Details can decide the type: "Objeto apreendido" turns a plain inspection into
        // INSPECTION_DENIED, and a pending dispatch payment turns NO_TRIBUTES into
        // WAITING_PAYMENT_NO_TRIBUTES.
        check(PackageStatus.CORREIOS, "LB123456789BR",
                "Objeto recebido pela fiscalização aduaneira", "", INSPECTION,
                "Fiscalização aduaneira finalizada", "", INSPECTION_FINISHED,
                "Objeto em fiscalização pela Anvisa", "", INSPECTION_ANVISA,
                "Objeto em fiscalização pelo Exército", "", INSPECTION_ARMY,
                "Objeto em fiscalização", "Objeto apreendido", INSPECTION_DENIED,
                "Importação não foi autorizada pela fiscalização", "", INSPECTION_DENIED,
                "Aguardando pagamento", "", WAITING_PAYMENT,
                "Aguardando confirmação de pagamento pela operadora", "", WAITING_PAYMENT_CONFIRMATION,
                "Pagamento confirmado", "", PAYMENT_CONFIRMED,
                "Prazo de pagamento encerrado", "", PAYMENT_DEADLINE,
                "Liberado sem tributação", "", NO_TRIBUTES,
                "Liberado sem tributação", "Aguardando pagamento do despacho postal", WAITING_PAYMENT_NO_TRIBUTES);
    }

    @Test
    public void failedDeliveryTexts() {
        // The irregular-numbering text ends in "Objeto entregue" yet is not DELIVERED, so the more
        // specific match has to win.
        check(PackageStatus.CORREIOS, "LB123456789BR",
                "Logradouro com numeração irregular - Objeto entregue", "", IRREGULAR_NUMBERING,
                "Objeto roubado", "", STOLEN,
                "Objeto devolvido ao remetente", "", RETURNED,
                "Objeto devolvido ao país de origem", "", RETURNED_COUNTRY,
                "Objeto recebido com embalagem danificada", "", RECEIVED_DAMAGED,
                "Destinatário recusou o objeto", "", USER_REFUSED,
                "Devolução autorizada pela Receita Federal", "", AUTHORIZED_RETURN,
                "Objeto não localizado no fluxo postal", "", NOT_FOUND_ON_FLOW);
        PackageModel m = new PackageModel("LB123456789BR", "Parcel", null, "");
        // A description with " - " is split: for the unattended carrier the part after the dash
        // becomes details, and for a move the part before it does, with type DELIVERY_FAILED.
        PackageEvent unattended = event(m, "Carteiro não atendido - Entrega não realizada", "");
        assertEquals(UNATTENDED, unattended.status);
        assertEquals("Entrega não realizada", unattended.details);
        PackageEvent moved = event(m, "Mudou-se - Entrega não realizada", "");
        assertEquals(DELIVERY_FAILED, moved.status);
        assertEquals("Mudou-se", moved.details);
    }

    @Test
    public void otherCarriersUseTheirOwnWords() {
        // WISH matches English keywords, so the Portuguese delivered text gives UNKNOWN there;
        // SEQUOIA classifies by details and falls back to FORWARDED for unknown text, and texlog
        // does the same with its own wording.
        check(PackageStatus.WISH, "WI123456789012FPL",
                "info_received", "", POSTED, "Transit", "", FORWARDED, "delivered", "", DELIVERED,
                "Objeto entregue", "", UNKNOWN);
        check(PackageStatus.SEQUOIA, "AM1234567890BR",
                "", "Recepção na transportadora", WITH_TRANSPORT_SERVICE, "", "Em processo de entrega", IN_DELIVERY,
                "", "Entregue", DELIVERED, "", "Em transferência", FORWARDED, "", "Outro status", FORWARDED);
        check(PackageStatus.SEQUOIA_TEXLOG, "123456789",
                "", "Entrega realizada com sucesso", DELIVERED, "", "Envio em rua", IN_DELIVERY,
                "", "A caminho", FORWARDED);
        // A numeric SY code under CORREIOS status reads the English transit text as RECEIVED, and
        // the Portuguese delivered text stays UNKNOWN.
        check(PackageStatus.CORREIOS, "SY12345678901",
                "Arrived in transit country", "", RECEIVED, "Objeto entregue", "", UNKNOWN);
        PackageModel sy = new PackageModel("SYABC12345678", "Parcel", null, "");
        // With an SY code that has letters, this text counts as DELIVERED, marks the parcel
        // delivered and is copied into details, even though the model's status is never set.
        PackageEvent out = event(sy, "Out for delivery, the end of tracking", "");
        assertEquals(DELIVERED, out.status);
        assertTrue(sy.isDelivered);
        assertEquals("Out for delivery, the end of tracking", out.details);
    }
}
