/*
 * Answers keyboard-interactive rounds on the console. For each info request it prints the
 * request's name and instruction, shows each prompt on standard output and reads one line from
 * standard input per prompt. The lines, in prompt order, form the info response that
 * AbstractKBIRequest.execute sends back.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoRequest;
import com.elrorio.inet.ssh.authentication.messages.SshMsgUserauthInfoResponse;
import com.elrorio.inet.ssh.transport.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ConsoleKBIRequest extends AbstractKBIRequest {
    public ConsoleKBIRequest() {
    }

    public ConsoleKBIRequest(ConsoleKBIRequest consoleKBIRequest) {
        super(consoleKBIRequest);
    }

    /**
     * Shared by all instances and created on first use, so input that one round buffered ahead is
     * still there for the next round.
     */
    private static BufferedReader console;

    public Object clone() {
        return new ConsoleKBIRequest(this);
    }

    protected Message processServerRequest(SshMsgUserauthInfoRequest req) throws IOException {
        System.out.println(req.getName());
        System.out.println(req.getInstruction());

        SshMsgUserauthInfoRequest.Prompt[] prompts = req.getPrompts();
        // one reader for every round: a reader buffers ahead of the line it returns
        BufferedReader reader = console != null ? console : (console = new BufferedReader(new InputStreamReader(System.in)));
        List responses = new ArrayList();
        for (int i = 0; i < prompts.length; i++) {
            System.out.print(prompts[i].getPromptString());
            // readLine returns null at end of input, and that null is stored as the answer for
            // this prompt.
            responses.add(reader.readLine());
        } 
            return new SshMsgUserauthInfoResponse((String[])responses.toArray(new String[responses.size()]));
    }
}
