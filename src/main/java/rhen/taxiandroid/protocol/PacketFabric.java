/*
 * Maps one-byte packet type codes to packet classes and back, and reads packets from a stream. A
 * static block fills two Hashtables once, at class load: simpleTypes maps a Byte code to a Class
 * for reading, and reverseTypes maps a Class to its PA pair for writing. readPacket reads a
 * PacketHeader, picks a class by the header's type byte, instantiates it through its no-argument
 * constructor, and lets the packet read its own body. getPacketType does the reverse lookup for an
 * outgoing packet.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PacketFabric {

    //версия протокола
    public static final byte PROTOCOL_VERSION = (byte)19;
    
    /**
     * Keyed by Byte. It is filled only while the class initializes and is only read after that.
     */
    private static Hashtable simpleTypes = new Hashtable();
    /**
     * Keyed by Class. A class registered twice keeps its last PA, and a code registered twice maps
     * to its last class, because put replaces the earlier value.
     */
    private static Hashtable reverseTypes = new Hashtable();
 
    
    static {
        registerAllPacketTypes();
    }

    private static synchronized void registerAllPacketTypes() {
        // Each entry pairs a class with its wire code, and each code and each class must appear
        // only once. A peer must use the same code for each class. Adding a packet type means
        // adding an entry here.
        PA[]  knownPacketTypes = 
            {
             new PA(PacketEchoRequest.class, (byte)0x01),
             new PA(PacketEchoResponse.class, (byte)0x02),
             new PA(PacketLoginRequest.class, (byte)0x03),
             new PA(PacketLoginResponse.class, (byte)0x04),
             new PA(PacketPrefsCommon.class, (byte)0x07),
             new PA(PacketEkipStateChangeResponse.class, (byte)0x0a),
             new PA(PacketStoyanSingleChangeResponse.class, (byte)0x0b),
             new PA(PacketStoyanFullResponse.class, (byte)0x0d),
             new PA(PacketEkipCheckOnStoyanRequest.class, (byte)0x14),
             new PA(PacketEkipCheckOnStoyanResponse.class, (byte)0x15),
             new PA(PacketEkipListOnStoyanRequest.class, (byte)0x16),
             new PA(PacketEkipListOnStoyanResponse.class, (byte)0x17),
             new PA(PacketEkipSetDinnerRequest.class, (byte)0x18),
             new PA(PacketEkipSetDinnerResponse.class, (byte)0x19),
             new PA(PacketListFreeOrdersRequest.class, (byte)0x1e),
             new PA(PacketListFreeOrdersResponse.class, (byte)0x1f),
             new PA(PacketListHistoryOrderRequest.class, (byte)0x20),
             new PA(PacketListHistoryOrderResponse.class, (byte)0x21),
             new PA(PacketListGPSPointRequest.class, (byte)0x28),
             new PA(PacketListGPSPointResponse.class, (byte)0x29),
             new PA(PacketTripFinishedInfoRequest.class, (byte)0x2a),
             new PA(PacketTripFinishedInfoResponse.class, (byte)0x2b),
             
             new PA(PacketVersionInfoRequest.class, (byte)0x2c),
             new PA(PacketVersionInfoResponse.class, (byte)0x2d),
             new PA(PacketMessageToClient.class, (byte)0x32),
             new PA(PacketMessageToServer.class, (byte)0x33),
             new PA(PacketFirstOsmotrRequest.class, (byte)0x34),
             new PA(PacketFirstOsmotrResponse.class, (byte)0x35),
             new PA(PacketRegularOsmotrRequest.class, (byte)0x36),
             new PA(PacketFinishOsmotrRequest.class, (byte)0x37),
             new PA(PacketFinishOsmotrResponse.class, (byte)0x38),
             new PA(PacketPredlagRequest.class, (byte)0x3c),
             new PA(PacketPredlagRequestAcc.class, (byte)0x3d),
             new PA(PacketPredlagResponse.class, (byte)0x3e),
             new PA(PacketPredlagResponseAcc.class, (byte)0x3f),
             
             new PA(PacketTakeFreeOrderRequest.class, (byte)0x46),
             new PA(PacketTakeFreeOrderResponse.class, (byte)0x47),
             new PA(PacketClientStateChangedRequest.class, (byte)0x48),
             new PA(PacketClientStateChangedResponse.class, (byte)0x49),

             new PA(PacketCreditRequest.class, (byte)0x4a),
             new PA(PacketCreditResponse.class, (byte)0x4b),
             new PA(PacketClientStateAddInfoPhotoOsmotrRequest.class, (byte)0x4c),
             new PA(PacketClientStateAddInfoPhotoOsmotrResponse.class, (byte)0x4d),
             new PA(PacketClientStateAddInfoCreditRequest.class, (byte)0x4e),
             new PA(PacketClientStateAddInfoCreditResponse.class, (byte)0x4f),

             new PA(PacketTerminalStateChanged.class, (byte)0x50),
             new PA(PacketListReservationOrderRequest.class, (byte)0x55),
             new PA(PacketListReservationOrderResponse.class, (byte)0x56),
             new PA(PacketTakeReservOrderRequest.class, (byte)0x57),
             new PA(PacketTakeReservOrderResponse.class, (byte)0x58),
             new PA(PacketReservOrderCanselRequest.class, (byte)0x59),
             new PA(PacketReservOrderCanselResponse.class, (byte)0x5a),
             
             new PA(PacketRatingRequest.class, (byte)0x5b),
             new PA(PacketRatingResponse.class, (byte)0x5c),
             new PA(PacketConfirmReservOrderRequest.class, (byte)0x5d),
             new PA(PacketConfirmReservOrderResponse.class, (byte)0x5e),
             
             //посылается при изменении событий на клиенте
             new PA(PacketClientEventRequest.class, (byte)0x5f),
             
             //признак, что чекиниться на стоянку не нужно
             new PA(PacketEkipCheckOnStoyanFinishRequest.class, (byte)0x60),
             
             new PA(PacketListHistoryMessageRequest.class, (byte)0x61),
             new PA(PacketListHistoryMessageResponse.class, (byte)0x62),

             //информация о заказе
             new PA(PacketOrderInfo.class, (byte)0x63),
             
             //пакет для изменения настройки андро-клиента
             new PA(PacketChangeFlagForAuto.class, (byte)0x64)
            };
        // Entries are registered in array order, which matters only for duplicates, where the
        // later entry wins.
        for (int i=0; i<knownPacketTypes.length; i++) {
            registerPacketType(knownPacketTypes[i]);
        }
    }

    private static void registerPacketType(PA packetAssociation) {
        reverseTypes.put(packetAssociation.packetClass, packetAssociation);
        // Codes are boxed into Byte because Hashtable needs object keys. Byte equality compares
        // the values, so the Byte built again during lookup finds the entry.
        simpleTypes.put(new Byte(packetAssociation.packetTypeCode), packetAssociation.packetClass);
    }

    private static Packet createPacketFromRegisteredTypes(byte packettype) {
        Class packetClass = (Class) simpleTypes.get(new Byte(packettype));
        Packet packet;

        // An unknown code still yields a packet, a PacketUnknown carrying that code, so the stream
        // can be read past it instead of failing.
        if (packetClass == null) {
            //тип пакета не зарегистрирован
            packet = new PacketUnknown(packettype);
        } else {
            packet = null;
            try {
                // Needs a no-argument constructor that newInstance can reach on each registered
                // class. On any exception the method returns null.
                packet = (Packet) packetClass.newInstance();
            } catch (Exception e) {
            }
        }
        
        return packet;
    }
    
    public static Packet readPacket(DataInputStream in) throws IOException {
        // The header is read first, and it supplies both the type byte and the body size.
        PacketHeader h = new PacketHeader();
        h.readFromStream(in);
        
        final Packet p = createPacketFromRegisteredTypes(h.getPackettype());
        // For an unregistered type, the whole body is read and dropped, using the size taken from
        // the header, as skip may move fewer bytes.
        if (p.getClass().equals(PacketUnknown.class)) {
            in.readFully(new byte[h.getPacketsize()]);
        }
        // Runs for every packet, unknown ones included, after any skipping above.
        p.readFromStream(in);
        
        return p;
    }
    
    /**
     * Pairs a class with its type code. It is stored as the value in reverseTypes so that
     * getPacketType can return the code.
     */
    static class PA {
        final Class packetClass;
        final byte packetTypeCode;

        public PA(Class packetClass, byte packetTypeCode) {
            super();
            this.packetClass = packetClass;
            this.packetTypeCode = packetTypeCode;
        }

    }

    private static PA getPAByClass(Class packetClass) {
        return (PA) reverseTypes.get(packetClass);
    }
    
    /**
     * Looks up the exact runtime class, so a subclass of a registered packet has no entry of its
     * own. For an unregistered class, getPAByClass returns null and reading its code throws
     * NullPointerException.
     */
    public static byte getPacketType(Packet packet) {
        return getPAByClass(packet.getClass()).packetTypeCode;
    }
}
