/*
 * Tests SerialPortNative and the static Java_com_pos_Control_* calls across a socat
 * pseudo-terminal pair, so bytes written on one end must arrive on the other. The last test checks
 * the exact order of lines logged to target/lines.
 */
package com.valtezo;

import static com.valtezo.SerialPortNative.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.file.*;
import org.junit.Test;

public class SerialPortNativeTest {
  @Test
  public void portTalksWithUart2() throws Exception {
    var cable = new ProcessBuilder("socat", "pty,link=target/ttyS1", "pty,raw,echo=0,link=target/ttyS2").start();
    try {
      while (!Files.exists(Path.of("target/ttyS2"))) Thread.sleep(50);
      var port = new SerialPortNative("target/ttyS1");
      assertTrue(port.open(115200, 10));
      assertTrue(Java_com_pos_Control_init_UART2() >= 0);
      byte[] got = new byte[4];
      // Position 1 and length 4 give "ping", so the leading dash is skipped only if write honours
      // the buffer position.
      port.write(ByteBuffer.wrap("-ping".getBytes(), 1, 4), 4);
      assertEquals("ping", new String(got, 0, Java_com_pos_Control_read(2, got)));
      Java_com_pos_Control_send_command(2, "pong".getBytes());
      var direct = ByteBuffer.allocateDirect(4);
      assertEquals(4, port.read(direct));
      assertEquals('p', direct.get(0));
      direct.put(0, (byte) 'k');
      port.write(direct, 4);
      assertEquals("kong", new String(got, 0, Java_com_pos_Control_getRAW(2, got, 4)));
      Java_com_pos_Control_send_1byte(2, (byte) 7);
      // Starting at position 1 checks that read fills from position: the byte lands at index 1 and
      // position becomes 2.
      var heap = ByteBuffer.allocate(3).position(1);
      assertEquals(1, port.read(heap));
      assertEquals(7, heap.get(1));
      // With nothing pending, read returns 0 and leaves the position at 2.
      assertEquals(0, port.read(heap));
      assertEquals(2, heap.position());
      port.sendBreak();
      port.close();
      assertEquals(0, Java_com_pos_Control_deInit(2));
    } finally {
      // Runs even when an assertion fails, so socat stops and the links go away.
      cable.destroy();
    }
  }

  @Test
  public void refusals() {
    var port = new SerialPortNative("target/none");
    assertFalse(port.open());
    var readOnly = ByteBuffer.allocate(4).asReadOnlyBuffer();
    assertThrows(IllegalArgumentException.class, () -> port.read(readOnly));
    assertThrows(IllegalArgumentException.class, () -> port.write(readOnly, 4));
  }

  @Test
  public void powerBeforeUart() throws Exception {
    var lines = Path.of("target/lines");
    // Deleting first means only lines logged by this test are compared.
    Files.deleteIfExists(lines);
    initHardWare();
    HardWarePowerOff();
    Java_com_pos_Control_OpenPower(1);
    assertEquals("power 1\nuart 1\npower 0\nuart 0\npower1 1\n", Files.readString(lines));
  }
}
