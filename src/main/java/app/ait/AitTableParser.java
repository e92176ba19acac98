/*
 * Turns MPEG-2 private sections that carry a DVB Application Information Table (table_id 0x74)
 * into a list of AitDescriptor entries. b checks the table_id and hands the section to
 * parseAitTable. parseAitTable skips the header and the common descriptors, then walks the
 * application loop. For each application it keeps the control code and joins the HTTP base URL
 * from a transport_protocol_descriptor with the path from a
 * simple_application_location_descriptor. A section with another table_id, or with no application
 * that has both parts, gives null.
 */
package app.ait;

import K0.c_2;

import c0.z_2;

import e5.d_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AitTableParser extends c_2 {

    private static z_2 parseAitTable(f0.z_2 data) {
        data.r(12); // table_id(8) section_syntax_indicator(1) '0'(1) reserved(2)
        int sectionLength = data.h(12); // section_length(12)
        // section_length counts from here to the end of the section, including its trailing 4-byte
        // CRC_32, so subtracting 4 stops the application loop before the CRC.
        int sectionEndPos = data.d() + sectionLength - 4;
        data.r(44); // application_type(16) reserved(2) version_number(5) current_next_indicator(1) section_number(8) last_section_number(8)
        data.s(data.h(12)); // reserved(4) common_descriptors_length(12)
        data.r(16); // reserved(4) application_loop_length(12)

        ArrayList<AitDescriptor> entries = new ArrayList<>();
        while (data.d() < sectionEndPos) {
            data.r(48); // organization_id(32) application_id(16)
            int controlCode = data.h(8); // application_control_code(8)
            data.r(4); // reserved(4)
            int applicationDescriptorsLength = data.h(12); // application_descriptors_loop_length(12)
            int applicationDescriptorsEndPos = data.d() + applicationDescriptorsLength;

            // Both parts start as null for each application, so an entry is built only from
            // descriptors of that same application; when there are several, the last one read
            // wins.
            String baseUrl = null;
            String url = null;
            while (data.d() < applicationDescriptorsEndPos) {
                int applicationDescriptorType = data.h(8); // descriptor_type(8)
                int applicationDescriptorLength = data.h(8); // descriptor_length(8)
                int applicationDescriptorEndPos = data.d() + applicationDescriptorLength;
                if (applicationDescriptorType == 0x02) {
                    // transport_protocol_descriptor
                    int protocolId = data.h(16); // protocol_id(16)
                    data.r(8); // transport_protocol_label(8)
                    // Only protocol_id 3, which is HTTP, supplies URL bases here; any other
                    // protocol leaves baseUrl as it was.
                    if (protocolId == 3) {
                        // Hypertext Transfer Protocol（超文本传输协议）
                        while (data.d() < applicationDescriptorEndPos) {
                            int urlLength = data.h(8); // URL_base_length(8)
                            baseUrl = data.l(urlLength, d_2.a); // URL_base_byte(8)
                            int urlExtensionCount = data.h(8); // URL_extension_count(8)
                            for (int j = 0; j < urlExtensionCount; j++) {
                                int urlExtensionLength = data.h(8); // URL_extension_length(8)
                                data.s(urlExtensionLength); // URL_extension_byte(8)
                            }
                        }
                    }

                } else if (applicationDescriptorType == 0x15) {
                    // simple_application_location_descriptor
                    url = data.l(applicationDescriptorLength, d_2.a);
                }
                data.p(applicationDescriptorEndPos * 8);
            }
            data.p(applicationDescriptorsEndPos * 8);
            if (baseUrl != null && url != null) {
                // For example, base URL A/ and location b.html give the url A/b.html.
                entries.add(new AitDescriptor(controlCode, baseUrl + url));
            }
        }
        return !entries.isEmpty() ? new z_2(entries) : null;
    }

    /** 应用信号表（AIT） */
    @Override
    protected z_2 b(K0.b_2 packet, ByteBuffer buffer) {
        // ByteBuffer.get returns a signed byte, so values from 0x80 up would be negative, but 0x74
        // is below that; parseAitTable gets buffer.array() rather than the remaining bytes, and
        // its first step also accounts for table_id.
        int tableId = buffer.get(); // table_id(8)
        if (tableId == 0x74) { // AIT section
            f0.z_2 data = new f0.z_2(buffer.array(), buffer.limit());
            return parseAitTable(data);
        }
        return null;
    }
}
